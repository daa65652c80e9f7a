/*
 * Builds a dialog holding a non-looping product picture banner with a number indicator and share,
 * save and close buttons. The init block fills in picUrls, wires the banner adapter and routes all
 * three buttons to onClick. setName, setCode and isShareGone return the builder for chaining
 * before show(), which creates the AlertDialog once and then sets full width, centre gravity and a
 * transparent background. Save sends the current page to downLoadFile when it is a video and to
 * savePic otherwise; both write into the camera folder and broadcast a media scan. The current
 * activity is held weakly so the download callbacks can show and hide its loading dialog.
 */
package com.talderia.core.dialog

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.downupload.DownLoadManager
import com.peltafen.common.downupload.OnDownloadListener
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.AppManager
import com.peltafen.utils.utils.BitmapUtils
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.R
import com.talderia.core.data.ProductPicBean
import com.talderia.core.utils.NumIndicator
import com.youth.banner.Banner
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

/**
 * The SPARSE_ARRAY cache stores synthetic view lookups made through containerView, which is mView.
 */
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class PicDialog(
    context: Context,
     var picUrl: String? = "",
     var picUrls: ArrayList<ProductPicBean>? = ArrayList(),
     position: Int = 1 ) :
        AlertDialog.Builder(context),
        View.OnClickListener, LayoutContainer {
    /**
     * Inflated with no parent when the dialog is built, so every findViewById in this class
     * resolves against this one layout.
     */
    private val mView: View = View.inflate(context, R.layout.dialog_pic, null)
    private var alertDialog: AlertDialog? = null
    private var mDownLoadManager: DownLoadManager? = null
    /**
     * Holds the target of the latest downLoadFile call and is overwritten on each call.
     */
    var saveFile: File? = null
    var activityWeak: WeakReference<BaseActivity>? = null
    /**
     * 显示
     */
    override fun show(): AlertDialog {
        // The dialog is created only on the first show(), so later calls reuse it, including any
        // name, code or share changes made to mView.
        if (alertDialog == null) {
            alertDialog = create()
        }
        if (!alertDialog!!.isShowing) {
            alertDialog!!.show()
        }
        // The window settings are applied after show() and again on every call.
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        val wl = alertDialog?.window?.attributes
        wl?.width = ViewGroup.LayoutParams.MATCH_PARENT
        wl?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        alertDialog?.window?.setGravity(Gravity.CENTER)
        alertDialog?.window?.attributes = wl
        return alertDialog!!
    }
    init {
        // The current activity must be a BaseActivity, because the unchecked cast throws
        // otherwise.
        var activity = AppManager.getAppManager().currentActivity() as BaseActivity
        activityWeak = WeakReference<BaseActivity>(activity)
        //如果都为空 添加个空的
        if (picUrls.isNullOrEmpty()) {
            if (!picUrl.isNullOrEmpty()){
                picUrls?.add(ProductPicBean(picUrl = picUrl))
            }
        }
        if (picUrls.isNullOrEmpty()) {
            picUrls?.add(ProductPicBean(picUrl = ""))
        }
        // The view must be set before create() runs in show(), or the dialog would be built
        // without this layout.
        setView(mView)
        picUrls?.let {
            mView.findViewById<Banner<ProductPicBean, PicAdapter>>(R.id.banner).setAdapter(PicAdapter(context,it))
            // The page is jumped to without a smooth scroll. onClick subtracts one from the
            // banner's current item to get the data index, so the default position of 1 points at
            // data index 0.
            mView.findViewById<Banner<*, *>>(R.id.banner).setCurrentItem(position,false)
            mView.findViewById<Banner<*, *>>(R.id.banner).isAutoLoop(false)
            mView.findViewById<Banner<*, *>>(R.id.banner).setIndicator(NumIndicator(context)).setIndicatorGravity(2).start()
        }
        mView.findViewById<TextView>(R.id.tv_share).setOnClickListener(this as View.OnClickListener)
        mView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this as View.OnClickListener)
        mView.findViewById<TextView>(R.id.tv_save).setOnClickListener(this as View.OnClickListener)
    }

    /**
     * 设置名称
     */
    fun setName(text: String? = ""): PicDialog {
        mView.findViewById<TextView>(R.id.tv_name).text = text
        return this
    }

    /**
     * 设置编号
     */
    fun setCode(text: String? = ""): PicDialog {
        mView.findViewById<TextView>(R.id.tv_code).text = text
        return this
    }

    /**
     * 隐藏分享按钮
     */
    fun isShareGone(isGone: Boolean): PicDialog {
        if (isGone) {
            mView.findViewById<TextView>(R.id.tv_share).visibility = View.GONE
        }
        return this
    }

    /**
     * 取消和关闭
     */
    fun dismiss() {
        if (null != alertDialog && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
    }

    fun cancel() {
        if (null != alertDialog && alertDialog!!.isShowing) {
            alertDialog!!.cancel()
        }
    }

    /**
     * 点击事件
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_share -> {
                var adapterPosition = mView.findViewById<Banner<*, *>>(R.id.banner).getCurrentItem();
                // Converts the banner item number to a data index, clamped at zero. For example,
                // item 3 reads data index 2, and items 0 and 1 both read index 0.
                if ((adapterPosition - 1) < 0) {
                    adapterPosition = 0;
                } else {
                    adapterPosition--;
                }
                try {
                    // A bad index or a failed cast is caught below and shown as a load failure
                    // toast.
                    var productPicBean = mView.findViewById<Banner<*, *>>(R.id.banner).adapter.getData(adapterPosition) as ProductPicBean
                    // Items with a null picUrl open no share dialog, and the tap does nothing.
                    productPicBean.picUrl?.let {
                        var dialog = PicShareDialog(context, productPicBean)
                        dialog.setCancelable(true)
                        dialog.show()
                    }
                }catch (exp:Exception){
                    ToastUtils.showToast("图片加载失败")
                }

            }
            R.id.tv_save -> {
                var adapterPosition = mView.findViewById<Banner<*, *>>(R.id.banner).getCurrentItem();
                if ((adapterPosition - 1) < 0) {
                    adapterPosition = 0;
                } else {
                    adapterPosition--;
                }
               //下载视频
                try {
                    var productPicBean = mView.findViewById<Banner<*, *>>(R.id.banner).adapter.getData(adapterPosition) as ProductPicBean
                    //视频就保存到本地。
                    if (!productPicBean.videoCoverUrl.isNullOrEmpty()){
                        downLoadFile(MpsUrlConstants.imgDomain + productPicBean.picUrl)
                    }else{
                       if (productPicBean.picUrl.isNullOrEmpty()&&productPicBean.bitmap==null){
                           ToastUtils.showToast("暂无该图片")
                       }else{
                           // This local list shadows the picUrls property, so the dialog's own
                           // list is left unchanged; savePic takes a list, so the single item is
                           // wrapped.
                           var picUrls= ArrayList<ProductPicBean>()

                           picUrls.add(productPicBean)

                           savePic(picUrls)
                       }
                    }
                }catch (exp:Exception){
                    ToastUtils.showToast("图片加载失败")
                }

            }
            else -> {
                // Reached by iv_close and by any other id sent to this listener.
                dismiss()
            }
        }

    }
    /**
     * Part of LayoutContainer, so synthetic view accessors resolve inside the dialog layout.
     */
    override val containerView: View
        get() = mView
    /**
     * 下载视频到相册目录，已存在则直接提示
     */
    @Permission(
        permissions = [Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE], rejects = ["app需请求读写权限提供选择图片服务",
            "app需请求读写权限提供选择图片服务"
        ]
    )
    private fun downLoadFile(url: String) {
        val carmerPath = FileUtils.getCarmerPath(GlobalApplication.getContext())
         // The file name comes from the URL. A file that already exists in the camera folder is
         // reported as saved and not downloaded again. The success callback scans the path
         // captured here, so a later call does not change the file it scans.
         saveFile = File(carmerPath,FileUtils.getNameFromUrl(url))
        val targetFile = saveFile
        if (saveFile?.exists() == true) {
            ToastUtils.showToast("已保存,请到相册查看")
        }else{
            ToastUtils.showToast("正在加载视频...")
            // The manager is created on the first download and then reused for later ones.
            if (mDownLoadManager==null){
                mDownLoadManager = DownLoadManager()
            }
            // The callbacks switch to the UI thread before touching views or toasts. Each progress
            // callback calls showLoadingDialog again.
            mDownLoadManager?.download(url, saveFile?.path, object : OnDownloadListener {
                override fun onDownloadSuccess() {
                    // 下载成功
                    ThreadUtils.runOnUiThread {
                        // If the activity has already been collected, the weak reference is null
                        // and the loading dialog is skipped.
                        activityWeak?.get()?.hideLoadingDialog()
                        ToastUtils.showToast("已保存,请到相册查看")
                        context.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + targetFile?.path)))
                    }
                }

                override fun onDownloading(bytesRead: Long, contentLength: Long, done: Boolean) {
                    // 下载进度
                    ThreadUtils.runOnUiThread {
                        activityWeak?.get()?.showLoadingDialog()
                    }
                }

                override fun onDownloadFailed() {
                    // 下载异常
                    ThreadUtils.runOnUiThread {
                        ToastUtils.showToast("下载失败，请重试")
                        activityWeak?.get()?.hideLoadingDialog()
                    }
                }
            })
        }
    }

    /**
     * 保存图片
     * - 1、先获取Bitmap
     * - 2、保存图片到本地
     * - 3、保存完毕后，通知系统刷新相册
     */
    @Permission(
        permissions = [Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE], rejects = ["app需请求读写权限提供选择图片服务",
            "app需请求读写权限提供选择图片服务"
        ]
    )
    /**
     * The Disposable from subscribe is dropped, so closing the dialog does not stop a save that is
     * already running.
     */
    @SuppressLint("CheckResult")
    private fun savePic(picUrls:ArrayList<ProductPicBean>) {
        ToastUtils.showToast("正在加载图片...")
        // The map runs on an io thread, and toList waits for every item, so the success toast
        // appears once, after all of them are saved.
        Observable.fromIterable(picUrls)
            .map { value ->
                var bitmap =
                    if (value.bitmap != null) {
                        value.bitmap;
                    } else if (File(value.picUrl).exists()) {
                        BitmapFactory.decodeFile(value.picUrl)
                    } else if ( value.picUrl?.contains("http") == true) {
                        BitmapUtils.returnBitMap(value.picUrl)
                    } else {
                        BitmapUtils.returnBitMap(MpsUrlConstants.imgDomain + value.picUrl)
                    }
                //文件名
                var fileName = "mm_" + System.currentTimeMillis() + ".jpg";
                // 用指定的图片来创建一个普通文件
                var saveFile = FileUtils.saveImage(bitmap, FileUtils.getCarmerPath(GlobalApplication.getContext()), fileName)
                // 通知相册更新
                context.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + saveFile.path)
                    )
                )
                // RxJava 2 does not allow null from map, so a bitmap that could not be decoded or
                // fetched ends in the error callback's failure toast.
                bitmap
            }.toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    ToastUtils.showToast("已保存,请到相册查看")
                },
                {
                    // 请求异常
                    ToastUtils.showToast("图片加载失败")
                })
    }
}
