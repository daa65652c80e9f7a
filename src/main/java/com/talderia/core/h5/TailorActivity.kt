package com.talderia.core.h5

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView

/**
 * 图片裁剪: shows the picture given as "result" (a Uri) and, on a tap, hands it back as "result".
 */
class TailorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.getParcelableExtra<Uri>("result")
        val image = ImageView(this)
        image.setImageURI(uri)
        image.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("result", uri))
            finish()
        }
        setContentView(image)
    }
}
