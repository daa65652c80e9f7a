package com.talderia.core.utils

import android.content.Context
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.simple_order.DebugUtilActivity

/** Switching the servers the app talks to (the debug screen). */
object DebugUtils {

    private var selectServer: Configuration? = null

    fun setSelectServer(configuration: Configuration) {
        selectServer = configuration
    }

    /** Points the app's addresses at the configuration's servers. */
    fun init(configuration: Configuration) {
        MpsUrlConstants.domain = configuration.serverHostUrl
        MpsUrlConstants.API_SERVER_DOMAIN = configuration.serverHostUrl
        MpsUrlConstants.API_SERVER_SOCKET = configuration.serverSocket
        MpsUrlConstants.API_SERVER_URL_H5 = configuration.serverResourceUrlH5
        MpsUrlConstants.API_SERVER_URL_H5_SPECIAL = configuration.severH5Special
        MpsUrlConstants.imgDomain = configuration.serverResourceUrlImg
        MpsUrlConstants.API_SIMPLE_URL_H5_SHARE = configuration.simpleH5Share
    }

    /** Opens the debug screen on the chosen configuration (the saved one, else the first). */
    fun showDebugDialog(context: Context) {
        val savedId = SpUtils.getCacheString(GlobalApplication.getContext(), "sp_key_choosed_server")?.toIntOrNull()
        val current = selectServer
            ?: savedId?.let { Configuration.getConfigurationById(it) }
            ?: Configuration.getConfigurationByIndex(0)
        DebugUtilActivity.startActivity(context, current)
    }
}
