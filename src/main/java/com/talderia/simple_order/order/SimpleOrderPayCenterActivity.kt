package com.talderia.simple_order.order

import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.adapter.MediaData
import com.talderia.core.adapter.OrderMediaAdapter
import com.talderia.core.utils.MediaUtil

/**
 * 支付中心
 */
class SimpleOrderPayCenterActivity {

    var imgAddAdapter: OrderMediaAdapter? = null

    fun setPicCountText() {
    }

    /**
     * 选择图片，照片或视频
     */
    class GotoPhotoResult(private val activity: SimpleOrderPayCenterActivity) : (List<MediaUtil.MediaResult>) -> Unit {
        /**
         * compareValues puts false before true, so images sort ahead of videos.
         */
        class GotoPhotoComparator : Comparator<MediaData> {
            override fun compare(p0: MediaData, p1: MediaData): Int {
                return compareValues(p0.isVideo, p1.isVideo)
            }
        }

        override fun invoke(result: List<MediaUtil.MediaResult>) {
            val medias = ArrayList<MediaData>()
            result.forEach {
                val isVideo = (it.mediaType == 2)
                // A non-empty crop path takes precedence over the original path.
                val path: String = if (it.cropPath.isEmpty()) {
                    it.path
                } else {
                    it.cropPath.toString()
                }
                // Video info is kept only for mediaType 2 with info present. Otherwise the
                // thumbnail path stays null.
                val video: MediaUtil.VideoInfo? = if (it.mediaType == 2 && it.videoInfo != null) it.videoInfo!! else null
                medias.add(MediaData(isVideo = isVideo, isLocal = true, localFilePath = path,fileVbsThumbPath = video?.thumbPath))
            }

            // imgAddAdapter must be set before this runs, because the !! throws on null.
            activity.imgAddAdapter!!.data.addAll(medias)
            //images first, videos last
            val mediaList = activity.imgAddAdapter!!.data
            if (mediaList.size > 1) {
                // sortWith is stable, so images and videos each keep their insertion order after
                // the sort.
                mediaList.sortWith(GotoPhotoComparator())
            }

            activity.imgAddAdapter?.notifyDataSetChanged()
            activity.setPicCountText()
        }
    }

    object GotoPhotoError : (String) -> Unit {
        override fun invoke(msg: String) {
            ToastUtils.showToast(msg)
        }
    }

    /**
     * from activity result from selected pic
     *
     */
    class ActivityResultComparator : Comparator<MediaData> {
        /**
         * Same ordering as GotoPhotoComparator: images first, then videos.
         */
        override fun compare(p0: MediaData, p1: MediaData): Int {
            return compareValues(p0.isVideo, p1.isVideo)
        }
    }

}
