/*
 * Plays one sound resource at a time through a single shared MediaPlayer.
 */
package com.talderia.simple_order.order

import android.media.MediaPlayer
import android.util.Log
import com.peltafen.common.GlobalApplication

object SoundPlayer {
    private var mediaPlayer: MediaPlayer? = null
    fun playSound(resId: Int) {
        // Releasing the previous player first cuts off any sound still playing.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(GlobalApplication.getContext(), resId).apply {
            setOnCompletionListener {
                Log.d("MediaPlayer", "播放完成")
                release()
                // Clearing the field stops the next playSound from releasing this player a second
                // time.
                mediaPlayer = null
            }
            start()
            setOnErrorListener { _, what, extra ->
                Log.e("MediaPlayer", "播放错误: $what, $extra")
                true // 返回 true 表示错误已处理
            }
        }
    }
}
