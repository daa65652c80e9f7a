package com.talderia.core.utils.crash

import com.alibaba.ha.adapter.service.tlog.TLogService

/**
 * Reports a problem that is not a business error (failed request, failed upload) for the
 * developers, through the app's remote log.
 */
object SendMsgDingUtil {

    /** [type] names the kind of problem, e.g. "pic_error". */
    fun sendNewMsg(title: String?, subTitle: String?, content: String?, type: String?) {
        TLogService.loge("Report", type ?: "", "$title\n$subTitle\n$content")
    }
}
