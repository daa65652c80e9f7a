/*
 * Shows a transparent screen that shares the File from the "saveFile" extra through
 * AndroidFileShare, using request code SHARE_PDF_CODE. It closes itself when the file is null or
 * missing, when ll_all is tapped, or when the share activity returns.
 */
package com.talderia.simple_order.come_and_go

import android.content.Intent
import android.widget.LinearLayout
import com.peltafen.common.base.BaseActivity
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.AndroidFileShare
import com.talderia.simple_order.R
import java.io.File

//透明
class TransparentPdfActivity : BaseActivity() {
    val SHARE_PDF_CODE = 51
    override fun getLayoutId() = R.layout.activity_transparent
    override fun initView() {
        super.initView()
        findViewById<LinearLayout>(R.id.ll_all).setOnClickListener {
            this.finish()
        }
        val file: File? = intent.getSerializableExtra("saveFile") as File?
        if (file == null || !file.exists()) {
            ToastUtils.showToast("文件不存在")
            this.finish()
            return
        }

        AndroidFileShare.shareWechatFriend(this, file, SHARE_PDF_CODE)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for the share request, cancel included, closes this screen.
        if (requestCode == SHARE_PDF_CODE) {
            this.finish()
        }
    }
}
