/*
 * Lets the user edit the pictures and videos attached to an order, then uploads any new local
 * files and submits the whole list to the server. The activity reads the order id, person type and
 * a JSON list of existing links from the intent, and shows them in a four-column grid whose items
 * can be dragged into a new order. New items come from the camera, through tempFile and
 * onActivityResult, or from the gallery picker callback. On confirm, each grid item becomes an
 * OrderImageLinkDTO on the IO dispatcher, and local files are uploaded first. Only when every
 * upload returned a non-empty URL does subDataFinal post the list, broadcast a refresh event and
 * close.
 */
package com.talderia.simple_order.order

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.downupload.OssUploadManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.ActionSheetDialog
import com.peltafen.view.view.recycler.GridSpacingItemDecoration
import com.talderia.core.adapter.MediaData
import com.talderia.core.adapter.OrderMediaAdapter
import com.talderia.core.data.OrderImageLinkDTO
import com.talderia.core.data.OrderPicRefreshEvent
import com.talderia.core.data.ProductPicBean
import com.talderia.core.dialog.PicDialog
import com.talderia.core.oss.OssUploadUtil
import com.talderia.core.utils.JsonUtil
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MediaUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ThreadUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_change_order_pic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class ChangeOrderPicActivity : BaseActivity() {

    /**
     * Only REQUEST_CAPTURE is matched in onActivityResult; gallery results arrive through the
     * MediaUtil callbacks in gotoPhoto instead.
     */
    private val REQUEST_CAPTURE = 104
    private val REQUEST_PICK = 105

    /**
     * Camera output file, set by createCameraTempFile just before the camera starts and kept
     * across instance state, so onActivityResult can still find it if the activity is recreated
     * while the camera is open.
     */
    var tempFile: File? = null
    private var imgAddAdapter: OrderMediaAdapter? = null

    /**
     * Caps the adapter size and sets how many more items the gallery picker may return.
     */
    val maxPictureNum = 9

    /**
     * A value of 2 maps to type and orderType 2 in the DTOs and the request, and any other value
     * maps to 1; it defaults to 1 when the extra is absent.
     */
    private var personType = 1
    private var orderId: String? = null
    /**
     * Holds the passed-in links used to fill the grid, then is rebuilt from the grid on confirm
     * and sent both to the server and in the refresh event.
     */
    private var orderImageLinkDTOList: List<OrderImageLinkDTO>? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_change_order_pic
    }

    override fun initView() {
        super.initView()
        personType = intent.getIntExtra("personType", 1)
        orderId = intent.getStringExtra("orderId")
        // Reset to null so the grid starts empty when the extra is missing or empty.
        orderImageLinkDTOList = null
        val orderImageLinkDTOListSer = intent.getStringExtra("orderImageLinkDTOList")
        if (!orderImageLinkDTOListSer.isNullOrEmpty()) {
            val type = object : TypeToken<MutableList<OrderImageLinkDTO>>() {}.type
            orderImageLinkDTOList = JsonUtil.deserialize<MutableList<OrderImageLinkDTO>>(orderImageLinkDTOListSer, type)
        }
        setWindow()
        initPicAdapter()
        initClickListener()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initPicAdapter() {
        // Four columns, matching the column count given to the spacing decoration below.
        val mLayoutManager = GridLayoutManager(mContext, 4)
        rv_list.layoutManager = mLayoutManager
        imgAddAdapter = OrderMediaAdapter(4, 3)
        imgAddAdapter?.setMaxSize(maxPictureNum)
        rv_list.adapter = imgAddAdapter
        rv_list.addItemDecoration(GridSpacingItemDecoration(4,
                UIUtils.dip2px(GlobalApplication.getContext(), 8), true))
        imgAddAdapter?.setOnItemClickListener { _, _, position ->
            if (position == imgAddAdapter?.data?.size) {
                showPicSelectorDialog(position)
            } else {
                val dataTem = imgAddAdapter!!.data[position]
                // Videos open the player directly, while images open a preview dialog over the
                // whole list.
                if (dataTem.isVideo) {
                    JumpUtil.jumpVideoPlayActivity(dataTem.path)
                    return@setOnItemClickListener
                }
                val picInfos = imgAddAdapter?.data?.map {
                    ProductPicBean(picUrl = it.path).apply {
                        if (it.isVideo) {
                            this.videoCoverUrl = it.videoThumbPath
                        }
                    }
                } as ArrayList<ProductPicBean>
                // The dialog gets position plus one, so tapping index 2 passes 3.
                PicDialog(mContext, picUrls = picInfos, position = position + 1).show()
            }
        }
        imgAddAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.im_delet -> {
                    adapter.remove(position)
                }
            }
        }
        // 初始化拖拽排序的帮助类
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Items of view type 1 cannot be dragged, and all other types move in four
                // directions; swipe flags are 0, so onSwiped is never reached.
                if (viewHolder.itemViewType != 1)
                    return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
                else
                    return makeMovementFlags(0, 0)
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onMove(recyclerView: RecyclerView, oldPoint: RecyclerView.ViewHolder, newPoint: RecyclerView.ViewHolder): Boolean {
                val fromPosition = oldPoint.adapterPosition
                val toPosition = newPoint.adapterPosition
                // A drop target at or past the data size is ignored, so the data list is never
                // indexed out of range.
                if (toPosition < (imgAddAdapter?.data!!.size)) {
                    // Adjacent swaps shift the dragged item one slot at a time and keep the items
                    // in between in order; moving 1 to 3 swaps (1,2), then (2,3).
                    if (fromPosition < toPosition) {
                        //向下拖动的时候，从上到下依次交换
                        for (i in fromPosition until toPosition) {
                            Collections.swap(imgAddAdapter?.data!!, i, i+1)
                        }
                    } else {
                        //向上拖动的时候，从下到上依次交换
                        for (i in fromPosition downTo  toPosition + 1) {
                            Collections.swap(imgAddAdapter?.data!!, i, i-1)
                        }
                    }
                    // The data has already been reordered, so only the move is announced to the
                    // grid.
                    imgAddAdapter?.notifyItemMoved(fromPosition, toPosition)
                }
                return true
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // 不做处理
            }
        })
        // 关联 ItemTouchHelper 和 RecyclerView
        itemTouchHelper.attachToRecyclerView(rv_list)
        // Existing links become remote MediaData, where showType 2 means video and a null url
        // becomes an empty string.
        imgAddAdapter?.let { adapter ->
            val mediaDataList = mutableListOf<MediaData>()
            orderImageLinkDTOList?.let {
                if (it.isNotEmpty()) {
                    mediaDataList.addAll(it.map { itData ->
                        MediaData(isVideo = itData.showType == 2
                                , isLocalPath = false, path = itData.url ?: "", videoThumbPath = itData.videoCoverUrl)
                    })
                }
            }
            adapter.setNewData(mediaDataList)
        }

    }

    /**
     * lastPosition is the current item count, forwarded to gotoPhoto to cap the selection.
     */
    private fun showPicSelectorDialog(lastPosition: Int) {
        ActionSheetDialog(this)
                .builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem(
                        "拍照", ActionSheetDialog.SheetItemColor.Red
                ) { takePic() }
                .addSheetItem(
                        "从手机相册选择",
                        ActionSheetDialog.SheetItemColor.Red
                ) { gotoPhoto(lastPosition) }
                .show()
    }

    private var mMediaUtil: MediaUtil? = null

    /**
     * Each rejection message pairs with the permission at the same index.
     */
    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
            rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun takePic() {
        createCameraTempFile()
        gotoCarema(tempFile)
    }

    private fun createCameraTempFile() {
        val path = Environment.getExternalStorageDirectory().path + "/image/"
        // The file is named by the current milliseconds with a .jpg suffix, inside the directory
        // that checkDirPath returns.
        tempFile = File(FileUtils.checkDirPath(path), System.currentTimeMillis().toString() + ".jpg")
    }

    private fun gotoCarema(file: File?) {
        val intentFromCapture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With EXTRA_OUTPUT the camera writes the image to this URI instead of returning it in the
        // result intent, which is why onActivityResult reads tempFile.
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, MpsUtils.getImageUri(mContext, file?.path!!))
        startActivityForResult(
            intentFromCapture,
            REQUEST_CAPTURE
        )
    }

    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun gotoPhoto(lastPosition: Int) {
        // Created once and reused, then released in onDestroy.
        if (mMediaUtil == null) {
            mMediaUtil = MediaUtil.init(this)
        }
        mMediaUtil!!.chooseMediaFromPhoto(
            MediaUtil.MediaParam().apply {
                mediaType = 1
                isMultiple = true
                // With 4 items, lastPosition is 4, so at most 9 - 4 = 5 more can be picked.
                maxSelectQuantity = maxPictureNum - lastPosition
                maxVideoDuration = 30
            },
            { mediaResultList ->
                val list = mediaResultList.map {
                    // The cropped path is used when it is non-empty, otherwise the original path;
                    // a thumbnail is kept only for videos.
                    MediaData(isVideo = it.mediaType == 2,
                        isLocalPath = true, path = it.cropPath.ifEmpty { it.path }, videoThumbPath = if (it.mediaType == 2) it.videoInfo?.thumbPath else null)
                }
                imgAddAdapter!!.data.addAll(list)
                val data = imgAddAdapter!!.data
                // sortBy is stable and false sorts before true, so images stay ahead of videos in
                // their own order; [video A, image B] becomes [image B, video A].
                if (data.size > 1) {
                    // 根据isVideo升序排列
                    data.sortBy { it.isVideo }
                }
                imgAddAdapter?.notifyDataSetChanged()
            },
            {
                ToastUtils.showToast(it)
            }
        )
    }

    private fun setWindow() {
        // The window fills the screen and sits at the bottom, with ll_content wrapped to its
        // height at the bottom.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) // 透明状态栏
        val height = UIUtils.getScreenHeight(this)
        val params = window.attributes
        params.height = height
        params.width = UIUtils.getScreenWidth(GlobalApplication.getContext())
        params.gravity = Gravity.BOTTOM
        window.attributes = params
        val llContentParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        llContentParams.gravity = Gravity.BOTTOM
        ll_content.layoutParams = llContentParams
        // The empty listener consumes taps on the content, so only taps outside it reach the root
        // listener, which hides the keyboard.
        ll_content.setOnClickListener { }
        findViewById<ViewGroup>(android.R.id.content).setOnClickListener {
            hindSoftInputWindow()
        }
    }

    private fun initClickListener() {
        btn_ok.setOnClickListener {
            showLoadingDialog()
            lifecycleScope.launch {
                // Either flag turns false on the first empty upload URL, but the loop still
                // handles the remaining items; an image failure is reported before a video
                // failure.
                var uploadImageAllSuccessful = true
                var uploadVideoAllSuccessful = true
                withContext(Dispatchers.IO) {
                    // Rebuilt in grid order, so the server receives the order the user dragged
                    // into.
                    orderImageLinkDTOList = mutableListOf<OrderImageLinkDTO>()
                    imgAddAdapter?.data?.forEach { itData ->
                        val tempImageDto = OrderImageLinkDTO(if(personType == 2) 2 else 1
                            , if (!itData.isVideo) 1 else 2, orderId)
                        if (itData.isLocalPath) {
                            // 如果是本地文件
                            if (itData.isVideo) {
                                // A video needs both the file and its cover uploaded, and an empty
                                // result for either one marks a failure.
                                val videoUrl = OssUploadManager.uploadVideo(itData.path)
                                val videoCoverUrl = OssUploadUtil.uploadPicture(itData.videoThumbPath)
                                if (videoUrl.isEmpty() || videoCoverUrl.isEmpty()) {
                                    uploadVideoAllSuccessful = false
                                }
                                tempImageDto.url = videoUrl
                                tempImageDto.videoCoverUrl = videoCoverUrl
                            } else {
                                val imageUrl = OssUploadUtil.uploadPicture(itData.path)
                                if (imageUrl.isEmpty()) {
                                    uploadImageAllSuccessful = false
                                }
                                tempImageDto.url = imageUrl
                            }
                        } else {
                            // Remote items reuse their existing URLs without uploading.
                            if (itData.isVideo) {
                                tempImageDto.url = itData.path
                                tempImageDto.videoCoverUrl = itData.videoThumbPath
                            } else {
                                tempImageDto.url = itData.path
                            }
                        }
                        orderImageLinkDTOList?.let {
                            (it as MutableList<OrderImageLinkDTO>).add(tempImageDto)
                        }
                    }
                }
                // On failure the loading dialog is hidden and nothing is submitted.
                if (!uploadImageAllSuccessful) {
                    ThreadUtil.runOnUiThread {
                        ToastUtils.showToast("图片上传失败")
                        hideLoadingDialog()
                    }
                    return@launch
                }
                if (!uploadVideoAllSuccessful) {
                    ThreadUtil.runOnUiThread {
                        ToastUtils.showToast("视频上传失败")
                        hideLoadingDialog()
                    }
                    return@launch
                }
                ThreadUtil.runOnUiThread {
                    // subDataFinal shows its own loading dialog before the request.
                    subDataFinal()
                }
            }
        }
        iv_finish.setOnClickListener { finish() }
    }

    private fun subDataFinal() {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.updateOrderImage(
                HashMap<String, Any?>().apply {
                    // The body carries the rebuilt list, orderType 1 or 2 from personType, and the
                    // order id as sourceId.
                    put("orderImageLinkDTOList", orderImageLinkDTOList)
                    put("orderType", if(personType == 2) 2 else 1)
                    put("sourceId", orderId)
                }
            )
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ data ->
                    hideLoadingDialog()
                    ToastUtils.showToast("修改成功")
                    // Sends the order id and the new list to subscribers, then closes.
                    EventBus.getDefault().post(OrderPicRefreshEvent(orderId, orderImageLinkDTOList))
                    finish()
                }, {
                    hideLoadingDialog()
                    // On error the activity stays open; because the grid items still hold local
                    // paths, confirming again uploads those files again.
                    ToastUtils.showToast(it.message)
                })
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the path is saved; onRestoreInstanceState rebuilds the File from it.
        tempFile?.let { outState.putString("tempFile", it.path) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getString("tempFile")?.let { tempFile = File(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CAPTURE -> {
                // A cancelled capture leaves the grid unchanged, and a null tempFile adds an item
                // with an empty path.
                if (resultCode == Activity.RESULT_OK) {
                    imgAddAdapter?.data?.add(MediaData(isVideo = false
                            , isLocalPath = true, path = if (tempFile?.path == null) "" else tempFile!!.path, videoThumbPath = null))
                    // The new photo is appended and the list re-sorted, so images stay ahead of
                    // videos.
                    imgAddAdapter?.data?.let {
                        if (it.size > 1) {
                            // 根据isVideo升序排列
                            it.sortBy { item -> item.isVideo }
                        }
                    }
                    imgAddAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroy() {
        // The picker helper is released before the base class tears down.
        mMediaUtil?.release()
        super.onDestroy()
    }
}
