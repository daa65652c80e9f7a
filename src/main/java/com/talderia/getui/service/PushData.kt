package com.talderia.getui.service

import java.io.Serializable

/** 透传消息的内容：消息类型、标题、正文、关联单据 id、点击打开的地址、未读条数 */
data class PushData(
    var newsType: Int? = null,
    var title: String? = null,
    var content: String? = null,
    var thirdId: String? = null,
    var clickContent: String? = null,
    var unreadNum: Int? = null
) : Serializable
