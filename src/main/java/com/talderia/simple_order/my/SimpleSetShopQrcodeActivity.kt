/*
 * Edits the shop's payment code picture on a reused name-editing layout. initView hides the name
 * and description fields, shows the picture slot, and seeds qrcodeUrl from the first entry of
 * storeQrcodeList. qrcodeUrl and uploadPath are the state shared by the listeners: picking a
 * picture fills uploadPath and deleting empties both. On confirm, a pending uploadPath is uploaded
 * first and upload then calls save with the returned address; with nothing pending, save runs
 * directly. save writes a list of at most one code into the same ShopBean from the intent, sends
 * it, and then posts RefreshSimpleShop and closes.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.MenuEditTextView
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.imagechose.ImageSelector
import com.talderia.core.data.RefreshSimpleShop
import com.talderia.core.data.ShopBean
import com.talderia.core.data.ShopCodeBean
import com.talderia.core.oss.OssUploadUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

/**
 * Sets the shop's QR code picture (the first of storeQrcodeList): a picked picture is uploaded, the
 * shop saved with it, and RefreshSimpleShop posted. Deleting saves the shop without one.
 */
class SimpleSetShopQrcodeActivity : BaseActivity() {

    /**
     * onActivityResult checks this code, so only the picker's result is taken.
     */
    private val REQUEST_PICK = 101

    /**
     * Read from the "shopBean" extra in initView; if it is null, save only shows a toast and sends
     * nothing.
     */
    var shopBean: ShopBean? = null

    /** the picture's address to save; "" after delete */
    private var qrcodeUrl: String? = null

    /** a picked local picture still to upload */
    private var uploadPath: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_set_name
    }

    override fun initView() {
        super.initView()
        shopBean = intent.getParcelableExtra("shopBean")
        // Only the first code is shown and kept; save replaces the whole list, so any further
        // entries are dropped.
        qrcodeUrl = shopBean?.storeQrcodeList?.firstOrNull()?.qrcodeUrl
        findViewById<TextView>(R.id.tv_title).text = "店铺收款码"
        findViewById<MenuEditTextView>(R.id.menu_name).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_shop_desc).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.fl_logo_upload).visibility = View.VISIBLE
        showPicture(qrcodeUrl)
        findViewById<ImageView>(R.id.iv_logo_upload).setOnClickListener {
            // The picker allows one picture, so onActivityResult only ever reads list[0].
            ImageSelector.builder().setViewImage(false).setMaxSelectCount(1).start(this, REQUEST_PICK)
        }
        findViewById<ImageView>(R.id.iv_logo_delete).setOnClickListener {
            // save treats "" and null alike, so a confirm after delete saves an empty
            // storeQrcodeList.
            qrcodeUrl = ""
            uploadPath = null
            showPicture(null)
        }
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // A pending local picture goes through upload, which clears uploadPath and then calls
            // save with the new address.
            if (uploadPath.isNullOrEmpty()) save() else upload(uploadPath!!)
        }
    }

    private fun showPicture(path: String?) {
        // The delete button shows only when there is a picture; null and "" both give the
        // placeholder icon.
        findViewById<ImageView>(R.id.iv_logo_delete).visibility = if (path.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (path.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.iv_logo_upload).setImageResource(R.mipmap.takephoto)
        } else {
            MKImage.loadImageView(mContext, path, findViewById<ImageView>(R.id.iv_logo_upload))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val list = data?.getStringArrayListExtra("select_result")
        // A cancelled pick with null data yields a null list and fails this check, so the current
        // picture stays.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK && !list.isNullOrEmpty()) {
            uploadPath = list[0]
            showPicture(list[0])
        }
    }

    private fun upload(path: String) {
        showLoadingDialog()
        // Runs the upload on the io scheduler and handles the result on the main thread; an
        // exception thrown inside create reaches the error branch.
        Observable.create<String> {
            it.onNext(OssUploadUtil.uploadPicture(path))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                qrcodeUrl = it
                // Cleared before save, so a retry after a failed save reuses qrcodeUrl and does
                // not upload again.
                uploadPath = null
                save()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
            })
    }

    private fun save() {
        val shop = shopBean
        if (shop == null) {
            ToastUtils.showToast("暂无店铺")
            return
        }
        // For example, qrcodeUrl "" gives an empty list; "x" gives one ShopCodeBean holding "x".
        // The this@ label is needed because inside apply, qrcodeUrl would name the bean's own
        // field.
        shop.storeQrcodeList = if (qrcodeUrl.isNullOrEmpty()) arrayListOf() else arrayListOf(ShopCodeBean().apply { qrcodeUrl = this@SimpleSetShopQrcodeActivity.qrcodeUrl })
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.modifyShop(shop)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("保存成功")
                // Posts the same instance that was sent, now holding the new list, before closing.
                EventBus.getDefault().post(RefreshSimpleShop(shopBean = shop))
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }
}
