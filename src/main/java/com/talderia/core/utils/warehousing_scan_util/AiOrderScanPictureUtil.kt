/*
 * Uploads photos chosen on the Flutter side, submits their URLs for AI order recognition, and
 * answers the Flutter MethodChannel call with the outcome. uploadImage reads the channel
 * arguments, startUploadImage optionally asks whether to delete the photos afterwards, and subOcr
 * runs the work in two chained Rx steps: upLoadImage on the IO thread, then the recognition
 * request on the main thread. The loading dialog shown by subOcr is hidden on each success and
 * error branch, and each of those branches replies through result.
 */
package com.talderia.core.utils.warehousing_scan_util

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.utils.utils.ImageLoadManager
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.flutter.MyFlutterActivity
import com.talderia.core.oss.OssUploadUtil
import com.talderia.core.service.CommonRetrofit
import com.talderia.core.utils.CastUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.uber.autodispose.AutoDispose
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * @Description: AI智能上传订单照片
 */
object AiOrderScanPictureUtil {

    fun uploadImage(activity: FragmentActivity, dataMap: Map<String, Any?>, result: MethodChannel.Result) {
        // 获取参数
        val deleteImage = dataMap["deleteImage"] as Boolean? ?: false
        // The type number is cast as a Double, so a value arriving as another numeric type would
        // fail this cast; deepThink below accepts any Number instead.
        val type = (dataMap["type"] as Double?)?.toInt() ?: 0
        val imgUrls = dataMap["imgUrls"] ?: arrayListOf<Map<String, Any>>()
        // Each entry of imgUrls is a map, and only its "url" value is kept, so the list holds
        // local file paths in the order received.
        val imgUrlList = CastUtil.cast<List<Map<String, Any?>>>(imgUrls).map {
            it["url"]
        }.toList()
        val repeatToken = dataMap["repeatToken"] as String? ?: ""
        val deepThink = (dataMap["deepThink"] as? Number)?.toInt() ?: 0

        startUploadImage(activity, deleteImage, type, CastUtil.cast(imgUrlList), repeatToken, deepThink, result)
    }

    /**
     * 开始上传所拍照片
     */
    private fun startUploadImage(
        activity: FragmentActivity,
        deleteImage: Boolean,
        type: Int,
        imgPathList: List<String>,
        repeatToken: String,
        deepThink: Int,
        result: MethodChannel.Result
    ) {

        // An empty list only shows a toast; no dialog opens and no upload starts.
        if (imgPathList.isEmpty()) {
            ToastUtils.showToast("请选择图片")
        } else {
            // Both dialog buttons start the upload: confirming also deletes the photos after a
            // successful submit, while cancelling uploads and keeps them.
            if (deleteImage) {
                PSMsgDialog(activity).setTitle_2("温馨提示")
                    .setMsg("是否确认上传成功后删除所选照片？")
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            subOcr(activity, true, type, imgPathList, repeatToken, deepThink, result)
                        }

                        override fun onBtnCancelClick() {
                            subOcr(activity, false, type, imgPathList, repeatToken, deepThink, result)
                        }

                    }).show()
            } else {
                subOcr(activity, false, type, imgPathList, repeatToken, deepThink, result)
            }
        }
    }

    private fun subOcr(
        activity: FragmentActivity,
        deleteImage: Boolean,
        type: Int,
        imgPathList: List<String>,
        repeatToken: String,
        deepThink: Int,
        result: MethodChannel.Result
    ) {
        // Subscriptions built with this provider are disposed when the activity reaches
        // ON_DESTROY, so no callback runs against a destroyed activity.
        val provider = AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)
        // Only these two activity types expose an RxManager and a loading dialog; any other
        // activity returns here before anything is shown or uploaded.
        val rxManager: RxManager = when (activity) {
            is BaseActivity -> activity.rxManager
            is MyFlutterActivity -> activity.rxManager
            else -> return
        }

        // 显示共有的 Loading 弹窗
        when (activity) {
            is BaseActivity -> activity.showLoadingDialog()
            is MyFlutterActivity -> activity.showLoadingDialog()
        }

        // 上传图片
        val imageUpload = Observable.create<Map<String, String?>> { emitter ->
            val upLoadImage = upLoadImage(imgPathList)
            // Emits the path-to-remote-key map for the subscriber below to filter.
            emitter.onNext(upLoadImage)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        rxManager.subscribe(
            imageUpload.`as`(AutoDispose.autoDisposable(provider)).subscribe({ resultMap ->
                val imgPathFilterList = ArrayList<String>()
                val imageUrlList = ArrayList<String>()
                // Keeps only paths whose upload produced a non-empty key. For example, {"/a.jpg":
                // "x/1.jpg", "/b.jpg": null} yields paths ["/a.jpg"] and URLs [imageDomain +
                // "x/1.jpg"].
                for ((key, value) in resultMap) {
                    if (!value.isNullOrEmpty()) {
                        imgPathFilterList.add(key)
                        imageUrlList.add(ImageLoadManager.imageDomain + value)
                    }
                }
                // The request is sent only if at least one photo uploaded; otherwise the call ends
                // with UPLOAD_FAILED.
                if (imageUrlList.isEmpty()) {
                    when (activity) {
                        is BaseActivity -> activity.hideLoadingDialog()
                        is MyFlutterActivity -> activity.hideLoadingDialog()
                    }
                    ToastUtils.showToast("图片上传失败，请重试")
                    result.error("UPLOAD_FAILED", "图片上传失败，请重试", null)
                } else {
                    val params = HashMap<String, Any>()
                    params["pictureList"] = imageUrlList
                    params["type"] = type
                    params["isDeepThinking"] = deepThink

                    rxManager.subscribe(
                        CommonRetrofit.create.subOcrAIData(params, repeatToken).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(provider)).subscribe({ response ->
                            when (activity) {
                                is BaseActivity -> activity.hideLoadingDialog()
                                is MyFlutterActivity -> activity.hideLoadingDialog()
                            }
                            // Deletion uses the filtered list, so a photo whose upload failed
                            // stays on the device.
                            if (deleteImage) {
                                deleteLocalPictures(imgPathFilterList)
                            }
                            // Success carries an empty string.
                            result.success("")
                        }, { e ->
                            when (activity) {
                                is BaseActivity -> activity.hideLoadingDialog()
                                is MyFlutterActivity -> activity.hideLoadingDialog()
                            }
                            // The server's error message is shown as a toast and also returned as
                            // SUBMIT_FAILED.
                            ToastUtils.showToast(GlobalApplication.getContext(), e.message)
                            result.error("SUBMIT_FAILED", e.message, null)
                        })
                    )
                }
            }, { e ->
                when (activity) {
                    is BaseActivity -> activity.hideLoadingDialog()
                    is MyFlutterActivity -> activity.hideLoadingDialog()
                }
                ToastUtils.showToast(GlobalApplication.getContext(), "上传图片失败，请重试")
                // Logs the operator's login name together with the exception details before
                // replying UPLOAD_FAILED.
                TLogService.logi(
                    "Business",
                    "OCR",
                    "OCR-店员：${MUserManager.getLoginName()} 上传图片失败，请重试 错误原因：${MpsUtils.exception(e)}"
                )
                result.error("UPLOAD_FAILED", e.message, null)
            })
        )
    }

    /**
     * 上传图片
     *
     * @param imgPathList 图片地址集合
     */
    fun upLoadImage(imgPathList: List<String>): Map<String, String?> {
        // Every path starts as null, so an upload whose callback never fires stays null and is
        // filtered out later; duplicate paths collapse into a single key.
        val resultMap = HashMap<String, String?>()
        imgPathList.forEach {
            resultMap[it] = null
        }
        // The callback records the remote key for each local path; the map is returned as filled
        // when uploadPictures returns.
        OssUploadUtil.uploadPictures(imgPathList, { start, end ->
            resultMap[start] = end
        }, {})
        return resultMap
    }

    /**
     * 删除本地图片
     */
    private fun deleteLocalPictures(picUrlList: List<String>) {
        for (path in picUrlList) {
            val file = File(path)
            // Paths that no longer exist are skipped.
            if (file.exists()) {
                file.delete()
            }
        }
    }

}
