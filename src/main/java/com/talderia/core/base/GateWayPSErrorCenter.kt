/*
 * Turns a gateway JSON reply whose status is present and not "200" into an exception; replies
 * without a status, or with "200", pass through. Status 401 becomes a TokenErrorException, 400 a
 * DealException carrying the reply's code and, for codes in needDealCode, its data, and any other
 * number an MPMBizException. A status that is not a number ends as an MPMNumberFormatException.
 */
package com.talderia.core.base

import android.text.TextUtils

import com.google.gson.JsonObject
import com.peltafen.common.http.exception.DealException
import com.peltafen.common.http.exception.MPMBizException
import com.peltafen.common.http.exception.MPMNumberFormatException
import com.peltafen.common.http.exception.TokenErrorException

object GateWayPSErrorCenter {

    /**
     * Only 400 replies with one of these codes carry their data in the DealException; others get
     * an empty data string.
     */
    val needDealCode =
        arrayOf("790001", "790026","790090","790092","G00014","GBC001")


    @JvmStatic
    fun throwExceptionWhenNotSuccess(jsonObject: JsonObject) {
        if (jsonObject.has("status") && jsonObject.get("status").asString != "200") {
            val message = if (jsonObject.has("message")) {
                val errormessage = jsonObject.get("message").asString
                // This message value is replaced by an empty message.
                if ("A0327" == errormessage) {
                    ""
                } else {
                    errormessage
                }
            } else {
                ""
            }
            val statusstr = if (jsonObject.has("status")) {
                jsonObject.get("status").asString
            } else {
                ""
            }
            val status: Int
            // Only NumberFormatException from toInt is caught here; the exceptions thrown inside
            // the block propagate as they are.
            try {
                status = statusstr.toInt()
                if (TextUtils.equals("401", statusstr)) {
                    throw TokenErrorException("", status)
                } else if (TextUtils.equals("400", statusstr)) {
                    val code = jsonObject.get("code").asString
                    var data = ""
                    if (!needDealCode.contains(code)) {
                        throw DealException(message, code,"")
                    }
                    val dataElement = jsonObject.get("data")
                    // JSON null data keeps the empty string.
                    if (!dataElement.isJsonNull) {
                        // Array and object data are passed on as JSON text; other non-null data is
                        // read as a string.
                        data = if (dataElement.isJsonArray || dataElement.isJsonObject) {
                            dataElement.toString()
                        }else{
                            dataElement.asString
                        }
                    }
                    throw DealException(message, code, data)
                } else {
                    throw MPMBizException(message, status)
                }

            } catch (e: NumberFormatException) {
                throw MPMNumberFormatException(message, statusstr)
            }

        }
    }
}
