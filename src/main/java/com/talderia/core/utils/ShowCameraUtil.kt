/*
 * ShowCameraUtil lets an Activity or Fragment get images by camera capture or by gallery
 * selection, offered through a two-item action sheet. init must run first to bind a host. The
 * isActivityPage flag then decides which host launches the camera or the selector, and which host
 * supplies the Activity. On the camera path, takePic puts a timestamped jpg path into tempFile,
 * then gotoCarema starts ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT set to that file. isPhotograph is
 * public and set before either launch, so it can be read when the result for requestCode comes
 * back.
 */
package com.talderia.core.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.peltafen.common.GlobalApplication
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.FileUtils
import com.peltafen.view.imagechose.ImageSelector
import com.peltafen.view.view.ActionSheetDialog
import com.talderia.core.dialog.ActionSheetDialogForScanPicture
import java.io.File

/**
 *简述: 打开相机或相册的工具类
 */
class ShowCameraUtil {
    //相机拍照的缓存文件
    var tempFile: File? = null

    //声明是Activity还是Fragment
    private var isActivityPage = true
    /**
     * Only the host matching isActivityPage is used; init never clears the other one.
     */
    private var activity: Activity? = null
    private var fragment: Fragment? = null

    //最近一次选择的是拍照(true)还是相册(false)
    var isPhotograph = false

    /**
     * 初始化方法,传入ACtivity对象
     */
    fun init(activity: Activity): ShowCameraUtil {
        isActivityPage = true
        this.activity = activity
        return this
    }

    /**
     * 初始化方法,传入Fragment对象
     */
    fun init(fragment: Fragment): ShowCameraUtil {
        isActivityPage = false
        this.fragment = fragment
        return this
    }

    /**
     * 简述: 显示选择框
     */
    fun showPicselctorDialog(maxSelectQuantity:Int,requestCode:Int) {
        // Cancelling by back press and by outside touch are both off. getActivity is called here,
        // so a Fragment host must already be attached.
        val bottomDialog =
            ActionSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(
                false
            ).addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red
            ) {
                // The flag is set before takePic runs, so it shows the choice even if the launch
                // does not happen.
                isPhotograph = true
                takePic(requestCode)
            }
            .addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Red
            ) {
                isPhotograph = false
                gotoPhoto(maxSelectQuantity, requestCode)
            }
        bottomDialog.show()
    }

    /**
     * 简述: 显示选择框
     */
    fun showPicselctorDialogForScanPicture(maxSelectQuantity:Int,requestCode:Int) {
        val bottomDialog =
            ActionSheetDialogForScanPicture(getActivity()).builder()
                .addSheetItem("拍照", ActionSheetDialogForScanPicture.SheetItemColor.Red
                ) {
                    isPhotograph = true
                    takePic(requestCode)
                }
                .addSheetItem("从手机相册选择", ActionSheetDialogForScanPicture.SheetItemColor.Red
                ) {
                    isPhotograph = false
                    gotoPhoto(maxSelectQuantity, requestCode)
                }
        bottomDialog.show()
    }


    /**
     * 简述: 拍照方法
     */
    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun takePic(requestCode:Int) {
        // This must run before gotoCarema, because gotoCarema dereferences tempFile with !!.
        createCameraTempFile()
        gotoCarema(tempFile,requestCode)
    }

    /**
     * 简述: 相册选择图片
     */
    @Permission(
        permissions = [Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun gotoPhoto(maxSelectQuantity:Int,requestCode:Int) {
        val imageSelector = ImageSelector.builder()
            .setViewImage(false)//是否查看图片
            .setCrop(true)//是否设置裁剪
            .setMaxSelectCount(maxSelectQuantity)//最多选择几张
        //如果传入Activity对象使用Activity
        if (isActivityPage) {
            imageSelector.start(activity, requestCode)
        } else {
            //反之如果传入Fragment对象,使用Fragment
            imageSelector.start(fragment, requestCode)
        }
    }

    /**
     * 简述:创建用于相机拍照的缓存路径,配合拍照方法使用
     */
    private fun createCameraTempFile() {
        // The file ends up at the external storage root plus "/image/" and is named by the current
        // millis, for example 123.jpg. Two calls in the same millisecond give the same name.
        val filePath = FileUtils.checkDirPath(
            Environment.getExternalStorageDirectory().path +
                    "/image/"
        )
        tempFile = File(
            filePath,
            System.currentTimeMillis().toString() + ".jpg"
        )
    }

    /**
     * 简述: 去相机拍照
     */
    fun gotoCarema(tempFile: File?,requestCode:Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null file throws NullPointerException here, before any intent is sent.
        val uri = getUri(tempFile!!)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        if (isActivityPage) {
            // If the bound host is null, the safe call does nothing and no camera starts.
            activity?.startActivityForResult(intent, requestCode)
        } else {
            fragment?.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * 简述: 获取Uri
     */
    private fun getUri(tempFile: File): Uri {
        val uri: Uri
        // From API 24 on, a FileProvider content URI with authority packageName + ".provider" is
        // used, and that authority must match a declared provider. Below 24, a plain file URI is
        // used.
        uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                getActivity(),
                GlobalApplication.getContext().packageName + ".provider",
                tempFile
            )
        } else {
            Uri.fromFile(tempFile)
        }
        return uri
    }


    private fun getActivity(): Activity {
        var act: Activity? = null
        if (isActivityPage) {
            act = activity
        } else {
            // This throws if init(fragment) was never called, or if the fragment is not attached.
            act = fragment!!.requireActivity()
        }
        // This throws NullPointerException when the Activity host was never set.
        return act!!
    }

}
