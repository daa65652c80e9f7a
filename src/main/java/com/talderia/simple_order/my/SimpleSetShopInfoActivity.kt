/*
 * Lets the user edit one field of a shop record, chosen by the integer extra "changeType", and
 * saves the whole record back through modifyShop. initData sets up the shared menu_name input, the
 * description box or the logo panel for that type, and fills it from the parcelled ShopBean. The
 * confirm button in initView writes the input into shopBean and calls changeShopName, which posts
 * a RefreshSimpleShop event and finishes on success. For the logo, a camera or gallery result
 * lands in uploadLogoPath, is uploaded with OssUploadUtil on an IO thread, and saveStoreLogo sends
 * the request only when the resulting logo differs from the one the screen opened with.
 */
package com.talderia.simple_order.my

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.res.MenuEditTextView
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.imagechose.ImageSelector
import com.peltafen.view.view.ActionSheetDialog
import com.talderia.core.data.RefreshSimpleShop
import com.talderia.core.data.ShopBean
import com.talderia.core.data.ShopCollectionBean
import com.talderia.core.oss.OssUploadUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.greenrobot.eventbus.EventBus

class SimpleSetShopInfoActivity : BaseActivity() {

    /**
     * Request codes that tell camera results apart from gallery results in onActivityResult.
     */
    private val REQUEST_CAPTURE = 100
    private val REQUEST_PICK = 101
    /**
     * Target file for the camera's output; set by createCameraTempFile before the camera starts
     * and read back in onActivityResult, and carried across recreation through the saved instance
     * state.
     */
    var tempFile: File? = null

    /**
     * Chooses the edited field: 1 storeName, 2 address, 3 phone, 4 bank, 5 account, 6 payee, 7
     * printDesc, 8 storeLogo; any other value hides both inputs, and confirm then does nothing
     * because the when in initView has no else branch.
     */
    var changeType = 1

    /**
     * Edits are written into this object in place and the whole object is sent to the server; when
     * the extra is missing it stays null, the inputs start empty and changeShopName refuses to
     * save.
     */
    var shopBean: ShopBean? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_set_name
    }

    override fun initData() {
        super.initData()
        // Defaults to 1, the shop-name editor, when the extra is absent.
        changeType = intent.getIntExtra("changeType", 1)
        shopBean = intent.getParcelableExtra("shopBean")

        // Branches 1 to 6 all reuse the same menu_name view, each setting its title, label, hint,
        // length limit and initial text and hiding the description box.
        if (changeType == 1) {
            findViewById<TextView>(R.id.tv_title).text = "店铺名称"
            findViewById<MenuEditTextView>(R.id.menu_name).setMenuText("店铺名称")
            findViewById<MenuEditTextView>(R.id.menu_name).setHintText("请输入店铺名称")
            findViewById<MenuEditTextView>(R.id.menu_name).setMaxLength(20)
            findViewById<MenuEditTextView>(R.id.menu_name).text = shopBean?.storeName
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        }
        else if (changeType == 2) {
            findViewById<TextView>(R.id.tv_title).text = "详细地址"
            findViewById<MenuEditTextView>(R.id.menu_name).setMenuText("详细地址")
            findViewById<MenuEditTextView>(R.id.menu_name).setHintText("请输入，限50个字")
            findViewById<MenuEditTextView>(R.id.menu_name).setMaxLength(50)
            findViewById<MenuEditTextView>(R.id.menu_name).text = shopBean?.address
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        }
        else if (changeType == 3) {
            findViewById<TextView>(R.id.tv_title).text = "店铺电话"
            findViewById<MenuEditTextView>(R.id.menu_name).setMenuText("店铺电话")
            findViewById<MenuEditTextView>(R.id.menu_name).setHintText("请输入")
            findViewById<MenuEditTextView>(R.id.menu_name).setMaxLength(11)
            findViewById<MenuEditTextView>(R.id.menu_name).setInputTypeIsNumber(true)
            findViewById<MenuEditTextView>(R.id.menu_name).text = shopBean?.phone
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        }
        else if (changeType == 4) {
            findViewById<TextView>(R.id.tv_title).text = "收款银行"
            findViewById<MenuEditTextView>(R.id.menu_name).setMenuText("收款银行")
            findViewById<MenuEditTextView>(R.id.menu_name).setHintText("请输入，限20个字")
            findViewById<MenuEditTextView>(R.id.menu_name).setMaxLength(20)
            // The bank fields read only entry 0 of storeBankAccountList; a null or empty list
            // leaves the input blank.
            if (!shopBean?.storeBankAccountList.isNullOrEmpty())
                findViewById<MenuEditTextView>(R.id.menu_name).text = shopBean?.storeBankAccountList?.get(0)?.bank
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        }
        else if (changeType == 5) {
            findViewById<TextView>(R.id.tv_title).text = "收款账号"
            findViewById<MenuEditTextView>(R.id.menu_name).setMenuText("收款账号")
            findViewById<MenuEditTextView>(R.id.menu_name).setHintText("请输入，限20个字")
            findViewById<MenuEditTextView>(R.id.menu_name).setMaxLength(20)
            findViewById<MenuEditTextView>(R.id.menu_name).setInputTypeIsNumber(true)
            if (!shopBean?.storeBankAccountList.isNullOrEmpty())
                findViewById<MenuEditTextView>(R.id.menu_name).text = shopBean?.storeBankAccountList?.get(0)?.account
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        }
        else if (changeType == 6) {
            findViewById<TextView>(R.id.tv_title).text = "收款人"
            findViewById<MenuEditTextView>(R.id.menu_name).setMenuText("收款人")
            findViewById<MenuEditTextView>(R.id.menu_name).setHintText("请输入，限10个字")
            findViewById<MenuEditTextView>(R.id.menu_name).setMaxLength(10)
            if (!shopBean?.storeBankAccountList.isNullOrEmpty())
                findViewById<MenuEditTextView>(R.id.menu_name).text = shopBean?.storeBankAccountList?.get(0)?.payee
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        }
        else if (changeType == 7) {
            findViewById<TextView>(R.id.tv_title).text = "店铺描述"
            // The description uses its own multi-line EditText; a null printDesc is shown as an
            // empty string.
            findViewById<EditText>(R.id.et_shop_desc).setText( shopBean?.printDesc?:"")
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.VISIBLE
        }
        else if (changeType == 8) {
            findViewById<TextView>(R.id.tv_title).text = "店铺logo"
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.fl_logo_upload).visibility = View.VISIBLE
            // storeLogo holds the logo that will be saved, while openedLogo keeps the value at
            // opening so saveStoreLogo can skip an unchanged save.
            storeLogo = shopBean?.storeLogo
            openedLogo = shopBean?.storeLogo
            // A null or empty logo shows the placeholder with FIT_CENTER and hides delete; an
            // existing logo is loaded with CENTER_CROP.
            if (shopBean?.storeLogo.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.iv_logo_delete).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_logo_upload).setImageResource(R.mipmap.takephoto)
                findViewById<ImageView>(R.id.iv_logo_upload).scaleType = ImageView.ScaleType.FIT_CENTER
            } else {
                findViewById<ImageView>(R.id.iv_logo_delete).visibility = View.VISIBLE
                MKImage.loadImageView(mContext, shopBean?.storeLogo, findViewById<ImageView>(R.id.iv_logo_upload))
                findViewById<ImageView>(R.id.iv_logo_upload).scaleType = ImageView.ScaleType.CENTER_CROP
            }
            findViewById<ImageView>(R.id.iv_logo_upload).setOnClickListener {
                showPicselctorDialog()
            }
            // Deleting clears both the saved URL and any pending local image, so confirm skips the
            // upload and goes straight to saveStoreLogo with an empty storeLogo.
            findViewById<ImageView>(R.id.iv_logo_delete).setOnClickListener {
                storeLogo = ""
                uploadLogoPath = ""
                findViewById<ImageView>(R.id.iv_logo_delete).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_logo_upload).setImageResource(R.mipmap.takephoto)
                findViewById<ImageView>(R.id.iv_logo_upload).scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
        else {
            // Unknown types show neither input.
            findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        }
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // Only type 1 rejects empty input; the other text fields can be saved blank.
            when (changeType) {
                1 -> {
                    if (findViewById<MenuEditTextView>(R.id.menu_name).text.toString().isEmpty()) {
                        ToastUtils.showToast("请输入店铺名称")
                        return@setOnClickListener
                    }
                    shopBean?.storeName = findViewById<MenuEditTextView>(R.id.menu_name).text.toString()
                    changeShopName()
                }
                2 -> {
                    shopBean?.address = findViewById<MenuEditTextView>(R.id.menu_name).text.toString()
                    changeShopName()
                }
                3 -> {
                    shopBean?.phone = findViewById<MenuEditTextView>(R.id.menu_name).text.toString()
                    changeShopName()
                }
                4 -> {
                    // With no account list, a single empty ShopCollectionBean is created so the
                    // field can be set on entry 0; other entries are never read or written.
                    if (shopBean?.storeBankAccountList.isNullOrEmpty())
                        shopBean?.storeBankAccountList = arrayListOf(ShopCollectionBean())
                    shopBean?.storeBankAccountList?.get(0)?.bank = findViewById<MenuEditTextView>(R.id.menu_name).text.toString()
                    changeShopName()
                }
                5 -> {
                    if (shopBean?.storeBankAccountList.isNullOrEmpty())
                        shopBean?.storeBankAccountList = arrayListOf(ShopCollectionBean())
                    shopBean?.storeBankAccountList?.get(0)?.account = findViewById<MenuEditTextView>(R.id.menu_name).text.toString()
                    changeShopName()
                }
                6 -> {
                    if (shopBean?.storeBankAccountList.isNullOrEmpty())
                        shopBean?.storeBankAccountList = arrayListOf(ShopCollectionBean())
                    shopBean?.storeBankAccountList?.get(0)?.payee = findViewById<MenuEditTextView>(R.id.menu_name).text.toString()
                    changeShopName()
                }
                7 -> {
                    shopBean?.printDesc = findViewById<EditText>(R.id.et_shop_desc).text.toString()
                    changeShopName()
                }
                8 -> {
                    // With no new local image the logo is compared and saved directly; otherwise
                    // it is uploaded first, and uploadImg continues into saveStoreLogo once it has
                    // the returned URL.
                    if (uploadLogoPath.isNullOrEmpty())
                        saveStoreLogo()
                    else
                        uploadImg(uploadLogoPath!!)
                }
            }
        }
    }

    /**
     * Saves every field type, not just the name: it marks the record enable, default and checked,
     * sends it through modifyShop, and on success posts RefreshSimpleShop with changeType and the
     * updated bean, then closes; on error it shows the message and stays open, and the edits
     * already written into shopBean remain.
     */
    private fun changeShopName() {
        if (shopBean == null) {
            ToastUtils.showToast("暂无店铺")
            return
        }
        shopBean?.enable = true
        shopBean?.default = true
        shopBean?.checked = true

        // The loading dialog is hidden in both the success and the error callback.
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.modifyShop(shopBean!!)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("保存成功")
                EventBus.getDefault().post(RefreshSimpleShop(changeType, shopBean!!))
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private var storeLogo: String? = null
    private var openedLogo: String? = null
    /**
     * The sheet offers the camera (takePic) or the gallery (gotoPhoto) and cannot be dismissed by
     * a touch outside it.
     */
    private fun showPicselctorDialog() {
        ActionSheetDialog(this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
            .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red) { takePic() }
            .addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Red) { gotoPhoto() }
            .show()
    }

    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE], rejects = [
            "app需请求相机权限提供拍照服务",
            "app需请求读写权限提供选择图片服务",
            "app需请求读写权限提供选择图片服务"
        ]
    )
    /**
     * Opens the picker with cropping and a single selection; the chosen path comes back with
     * REQUEST_PICK in the "select_result" list.
     */
    fun gotoPhoto() {
        ImageSelector.builder()
            .setViewImage(false)
            .setCrop(true)
            .setMaxSelectCount(1)
            .start(this, REQUEST_PICK);
    }

    private fun createCameraTempFile() {
        // The name comes from the current milliseconds plus ".jpg", in the directory
        // FileUtils.checkDirPath returns for "/image/" under external storage; this only builds a
        // File, and the camera writes the picture into it.
        tempFile = File(FileUtils.checkDirPath(Environment.getExternalStorageDirectory().path + "/image/"), System.currentTimeMillis().toString() + ".jpg")
    }

    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE], rejects = [
            "app需请求相机权限提供拍照服务",
            "app需请求读写权限提供选择图片服务",
            "app需请求读写权限提供选择图片服务"
        ]
    )
    private fun takePic() {

        /**
         * 1.创建缓存文件夹
         * 2.根据当前时间新建图片文件
         * 3，启动相机拍照
         */
        createCameraTempFile()
        // Must follow createCameraTempFile, because gotoCarema dereferences its argument with !!.
        gotoCarema(tempFile)
    }


    fun gotoCarema(tempFile: File?) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the full image to this URI and the result intent carries no path, so
        // onActivityResult relies on tempFile.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(tempFile!!))
        startActivityForResult(captureIntent, REQUEST_CAPTURE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the activity is recreated while the camera is open, the restored path keeps the
        // REQUEST_CAPTURE result pointing at the photo.
        outState.putString("tempFile", tempFile?.path)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getString("tempFile")?.let { tempFile = File(it) }
    }

    private fun getUri(tempFile: File): Uri {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, GlobalApplication.getContext().packageName + ".provider", tempFile)
        } else {
            uri = Uri.fromFile(tempFile)
        }
        return uri
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var list: List<String?>?

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK) {
                list = data?.getStringArrayListExtra("select_result")
                // Only the first selected path is used, since the picker allows a single image.
                if (!list.isNullOrEmpty()) {
                    uploadLogoPath = list[0]
                    MKImage.loadImageView(mContext, list[0], findViewById<ImageView>(R.id.iv_logo_upload))
                    findViewById<ImageView>(R.id.iv_logo_delete).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_logo_upload).scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }else if (requestCode == REQUEST_CAPTURE) {
                // The string template gives the File's path, which is stored for upload and also
                // shown as a preview.
                uploadLogoPath = "$tempFile"
                MKImage.loadImageView(mContext,  "$tempFile", findViewById<ImageView>(R.id.iv_logo_upload))
                findViewById<ImageView>(R.id.iv_logo_delete).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_logo_upload).scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }

    }

    private var uploadLogoPath: String? = null
    /**
     * Calls OssUploadUtil.uploadPicture on an IO thread and emits the returned string, which
     * becomes storeLogo on the main thread before saveStoreLogo runs; a failure only shows a toast
     * and leaves the screen open without saving.
     */
    private fun uploadImg(imgpath: String) {
        /**
         * 上传图片
         */
        Observable.create<String> {
            it.onNext(OssUploadUtil.uploadPicture(imgpath))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                storeLogo = it
                saveStoreLogo()
            },{
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
            })
    }

    /**
     * For example, opening with "a.png" and confirming without changes shows the toast and closes
     * without a request, while deleting first sets storeLogo to "", which differs from "a.png", so
     * the record is saved with an empty logo.
     */
    private fun saveStoreLogo() {
        if (openedLogo != storeLogo){
            shopBean?.storeLogo = storeLogo
            changeShopName()
        }else {
            ToastUtils.showToast("保存成功")
            finish()
        }

    }
}
