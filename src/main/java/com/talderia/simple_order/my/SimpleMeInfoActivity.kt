/*
 * Shows the signed-in staff member's profile and, when MUserManager.isSuperEmployee() is true, the
 * shop's details, loading both from MyRetrofit when the view is set up. Shop data arrives in two
 * steps: the shop list for the current user ID gives the first shop's id, getShop fetches that
 * shop into shopBean, and shopUi renders it, while a RefreshSimpleShop event re-renders and
 * fetches again. Each shop menu row opens SimpleSetShopInfoActivity with shopBean and a changeType
 * code. A new avatar comes from the camera or ImageSelector, returns through onActivityResult, is
 * uploaded with OssUploadUtil, and the returned URL is sent with modifyMeinfo.
 */
package com.talderia.simple_order.my

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.imagechose.ImageSelector
import com.peltafen.view.view.ActionSheetDialog
import com.talderia.core.data.RefreshSimpleShop
import com.talderia.core.data.ShopBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.oss.OssUploadUtil
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StaffBean
import com.uber.autodispose.AutoDispose
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_simple_me_info.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SimpleMeInfoActivity : BaseActivity(){
    /**
     * Holds the last profile returned by getMeInfo and stays null until that request succeeds; its
     * phone is passed to the password reset screen.
     */
    private var staffData : StaffBean?=null
    /**
     * Set by getShop or by a RefreshSimpleShop event; it is passed unchanged to every shop edit
     * screen, so it is null there if opened before the shop has loaded.
     */
    var shopBean: ShopBean? = null
    /**
     * These request codes tell the three results apart in onActivityResult, so they must stay
     * distinct.
     */
    private val REQUEST_NAME=11
    private val REQUEST_CAPTURE = 100
    private val REQUEST_PICK = 101
    /**
     * Path the camera writes the photo to; createCameraTempFile sets it before the camera starts,
     * and the REQUEST_CAPTURE branch reads it back.
     */
    var tempFile: File?=null

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_me_info
    }

    /**
     * The three requests run independently and may finish in any order; each one updates only its
     * own views.
     */
    override fun initView() {
        super.initView()
        tv_title.text="个人信息"
        requestData()
        requestShopData()
        multiTenant()
        initListener()
        if (MUserManager.isSuperEmployee()){
            ll_shop_info.visibility=View.VISIBLE
        }else{
            ll_shop_info.visibility=View.GONE
        }
    }

    private fun initListener() {
        // Logging out happens only after the user confirms in the dialog.
        btn_logout.setOnClickListener {
            PSMsgDialog(mContext).setTitle_2("温馨提示").setMsg("确定要退出账号？")
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            logout()
                        }
                    }).show()
        }

        //个人信息
        menu_name.setOnClickListener {
            // Sends the currently shown name; the edited name comes back under REQUEST_NAME.
            var intent= Intent(mContext,SimpleSetNameActivity::class.java)
                    .putExtra("name",menu_name.text.toString())
            startActivityForResult(intent,REQUEST_NAME)
        }

        menu_password.setOnClickListener {
            // If the profile has not loaded yet, staffData is null and the phone extra is null.
            startActivity(Intent(mContext,SimpleResetPassWordCodeActivity::class.java)
                    .putExtra("phone",staffData?.phone))

        }

        ll_head.setOnClickListener {
            showChooseDialog()
        }

        tv_change_merchant.setOnClickListener {
            JumpUtil.jumpChangeTenantActivity()
        }

        // The changeType codes map rows to fields: 1 shop name, 2 address, 3 phone, 7 description,
        // 8 logo, 6 payee, 4 bank and 5 account number.
        menu_shop.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType", 1)
                    .putExtra("shopBean",shopBean)
                    .setClass(this, SimpleSetShopInfoActivity::class.java))
        }

        menu_address.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType", 2)
                    .putExtra("shopBean",shopBean)
                    .setClass(this, SimpleSetShopInfoActivity::class.java))
        }

        menu_phone.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType", 3)
                    .putExtra("shopBean",shopBean)
                    .setClass(this, SimpleSetShopInfoActivity::class.java))
        }

        menu_desc.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType",7)
                    .putExtra("shopBean",shopBean)
                    .setClass(this,SimpleSetShopInfoActivity::class.java)
            )
        }

        menu_logo.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType",8)
                    .putExtra("shopBean",shopBean)
                    .setClass(this,SimpleSetShopInfoActivity::class.java)
            )
        }

        menu_bank_name.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType", 6)
                    .putExtra("shopBean",shopBean)
                    .setClass(this, SimpleSetShopInfoActivity::class.java))
        }

        menu_bank.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType", 4)
                    .putExtra("shopBean",shopBean)
                    .setClass(this, SimpleSetShopInfoActivity::class.java))
        }

        menu_bank_no.setOnClickListener {
            startActivity(Intent()
                    .putExtra("changeType", 5)
                    .putExtra("shopBean",shopBean)
                    .setClass(this, SimpleSetShopInfoActivity::class.java))
        }

        menu_code.setOnClickListener {
            var intent= Intent().putExtra("shopBean",shopBean)
                    .setClass(this, SimpleSetShopQrcodeActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * Shows the event's shopBean at once, then requests the shop again so the server's copy
     * replaces it; the handler runs on the main thread because shopUi touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefreshSimpleShop){
        shopBean=event.shopBean
        shopUi()
        requestShopData()
    }


    private fun requestData(){
        showLoadingDialog()
        // A null result leaves the old profile on screen; the loading dialog is hidden on both
        // success and error.
        rxManager.subscribe(MyRetrofit.create.getMeInfo()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    if (it!=null){
                        staffData=it
                        refreshUI(it)
                    }
                },{
                    ToastUtils.showToast(it.message)
                    hideLoadingDialog()
                }))
    }

    private fun multiTenant(){
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.multiTenant()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                   hideLoadingDialog()
                    // The button is shown only when data is exactly true; false or null leaves its
                    // visibility as the layout set it.
                    if (it.data==true){
                        tv_change_merchant.visibility=View.VISIBLE
                    }
                },{
                    ToastUtils.showToast(it.message)
                    hideLoadingDialog()
                }))
    }

    private fun refreshUI(it: StaffBean) {
        // A null or empty headImg falls back to the bundled default avatar instead of loading an
        // image.
        if (it.headImg.isNullOrEmpty()) {
            iv_head.setImageResource(R.mipmap.icon_default_head)
        } else {
            MKImage.loadCircleImg(mContext,it.headImg,iv_head)
        }
        menu_name.text=it.realName

        if (!it.stores.isNullOrEmpty()) {
            for ((len, shopBean) in it.stores!!.withIndex()) {
                if (len == it.stores!!.size - 1) {
                    shopBean.storeName
                } else {
                    shopBean.storeName
                }
            }
        }
    }



    /**
     * Only the first shop in the list is used: with three shops, list[0].id is fetched. An empty
     * list sends no further request, so the shop views keep their previous text.
     */
    private fun requestShopData(){
        startRefresh()
        val map = HashMap<String, Any>()
        map["employeeId"] = MUserManager.getUserID()

        rxManager.subscribe(MyRetrofit.create.getShopList(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    endRefresh()
                    if ( !it.list.isNullOrEmpty()) {
                        getShop(it.list!![0]?.id)
                    }
                },{
                    endRefresh()
                    ToastUtils.showToast(it.message)
                }))

    }

    private fun getShop(id:String?){
        // A missing id shows a toast and sends no request.
        if (id.isNullOrEmpty()){
            ToastUtils.showToast("获取店铺信息失败")
            return
        }
        rxManager.subscribe(MyRetrofit.create.getModifyShopdata(id)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe ({
                   hideLoadingDialog()
                    shopBean=it
                    shopUi()
                },{
                     hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                }))
    }

    /**
     * Only the first bank account entry is shown; when the list is empty, the bank fields keep
     * their previous text.
     */
    private fun shopUi() {
        menu_shop.text=shopBean?.storeName
        menu_phone.text=shopBean?.phone
        menu_desc.text=shopBean?.printDesc
        menu_desc.maxLines = 1
        menu_address.text=shopBean?.address
        if (!shopBean?.storeBankAccountList.isNullOrEmpty()){
            menu_bank.text=shopBean?.storeBankAccountList?.get(0)?.bank
            menu_bank_no.text=shopBean?.storeBankAccountList?.get(0)?.account
            menu_bank_name.text=shopBean?.storeBankAccountList?.get(0)?.payee
        }
    }

    /**
     * The success and failure handlers both call jumpLogin, so the local session is cleared even
     * when the server call fails.
     */
    internal fun logout(){
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.logout()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe ({
                    hideLoadingDialog()
                    jumpLogin()
                },{
                    hideLoadingDialog()
                    jumpLogin()

                }))
    }

    private fun jumpLogin() {
        hideLoadingDialog()
        // The local login flags are cleared before the jump, so the login screen starts with the
        // user already marked as signed out.
        MUserManager.saveHouseStatus(false)
        MUserManager.setLogin(false)
        JumpUtil.jumpToLogin()
    }
    /**
     * 相机选择
     */
    private fun showChooseDialog() {
        // The dialog cannot be dismissed by touching outside it; each item runs its own handler,
        // takePic or gotoPhoto.
        ActionSheetDialog(this).builder().setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red
        ) { takePic() }.addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Red
        ) { gotoPhoto() }.show()
    }

    /**
     * 从相册获取头像
     */
    @Permission(permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE]
            , rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"])
    /**
     * The three rejects messages match the three permissions in order. The selector allows one
     * cropped image and returns its path list under "select_result" with REQUEST_PICK.
     */
    @SuppressLint("CheckResult")
    fun gotoPhoto(){
        ImageSelector.builder()
                .setViewImage(false)
                .setCrop(true)
                .setMaxSelectCount(1)
                .start(this, REQUEST_PICK)

    }

    /**
     * 拍照获取头像
     */
    @Permission(permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE]
            , rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"])
    @SuppressLint("CheckResult")
    private fun takePic() {
        // The file must be created first, because gotoCarema requires a non-null tempFile.
        createCameraTempFile()
        gotoCarema(tempFile)

    }

    private fun createCameraTempFile() {
        // The file name is the current time in milliseconds, so 1234567890123 gives
        // 1234567890123.jpg, placed in an image folder under the external storage root.
        tempFile = File(FileUtils.checkDirPath(Environment.getExternalStorageDirectory().path + "/image/"), System.currentTimeMillis().toString() + ".jpg")
    }

    fun gotoCarema(tempFile: File?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val imageUri = getUri(tempFile!!)
        // EXTRA_OUTPUT makes the camera write the full image to that Uri instead of returning a
        // thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    private fun getUri(tempFile: File): Uri {
        val imageUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, GlobalApplication.getContext().packageName+".provider", tempFile)
        } else {
            imageUri = Uri.fromFile(tempFile)
        }
        return imageUri
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The activity can be destroyed while the camera app is in front; saving the path lets
        // REQUEST_CAPTURE find the photo after the activity is recreated.
        tempFile?.let { outState.putString("tempFile", it.path) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getString("tempFile")?.let { tempFile = File(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //相机返回并裁剪成功后获取头像文件
        if(resultCode== Activity.RESULT_OK){
            when(requestCode){
                REQUEST_NAME->{
                    if (data!=null){
                        val name=data.getStringExtra("name")
                        menu_name.text=name
                        // The new name is also stored in MUserManager, so other screens that read
                        // it there show the change.
                        MUserManager.saveUserName(name)
                    }
                }
                REQUEST_PICK->{
                    if (resultCode==RESULT_OK){
                        var img:ArrayList<String>? =null
                        if (data!=null){
                            img= data.getStringArrayListExtra("select_result")
                        }
                        // Only the first selected path is used, matching the single-image limit
                        // set in gotoPhoto. The avatar is shown locally before the upload
                        // finishes.
                        uploadImg(img?.get(0))
                        MKImage.loadCircleImg(mContext,img?.get(0),iv_head)
                    }
                }
                REQUEST_CAPTURE->{
                    if (resultCode==RESULT_OK) {
                        // tempFile.toString() gives the path that the camera was told to write to.
                        uploadImg(tempFile.toString())
                        MKImage.loadCircleImg(mContext,tempFile.toString(),iv_head)
                    }
                }
            }

        }
    }

    /**
     * 上传图片
     */
    private fun uploadImg(imgpath:String?){
        // The upload runs on the io scheduler and its result is handled on the main thread; the
        // value returned by uploadPicture becomes the head image URL. Only onNext is emitted, with
        // no onComplete.
        val observable=Observable.create<String> {
            it.onNext(OssUploadUtil.uploadPicture(imgpath))
        } .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        observable.`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe ({
            requestModifyMeinfo(it)
        },{
            ToastUtils.showToast(GlobalApplication.getContext(),it.message)
        })
    }

    /**
     * Only headImg is sent. Success just hides the dialog, because the avatar was already shown
     * locally before the upload.
     */
    private fun requestModifyMeinfo(url:String){
        showLoadingDialog()
        val map= HashMap<String,String>()
        map["headImg"]=url

        rxManager.subscribe(MyRetrofit.create.modifyMeinfo(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                },{
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }
}
