/*
 * Reads an export-parameter JSON string back into distribution print args. It needs a positive
 * type and at least one non-blank id.
 */
package com.talderia.simple_order.export

import com.talderia.core.utils.MUserManager
import org.json.JSONObject

/**
 * 从导出参数中解析配送打印参数，无效时返回 null
 */
object ExportParamParser {

    fun parseDistributionPrintArgs(exportParam: String?): ExportPreviewPrintArgs.DistributionPrintArgs? {
        // Null or whitespace-only input returns null before any JSON parsing.
        if (exportParam.isNullOrBlank()) return null
        return try {
            val paramJson = JSONObject(exportParam.trim())
            val exportType = paramJson.optInt("type", -1)
            // A missing type defaults to -1, so an absent, zero or negative type is rejected.
            if (exportType <= 0) return null

            val selectArr = paramJson.optJSONArray("selectIdList") ?: return null
            val selectIdList = buildList {
                for (i in 0 until selectArr.length()) {
                    // Ids are trimmed and blank ones dropped; for example [" a ", ""] gives ["a"].
                    val id = selectArr.optString(i).trim()
                    if (id.isNotEmpty()) add(id)
                }
            }
            // An array that holds only blank ids counts as no selection.
            if (selectIdList.isEmpty()) return null

            // 未指定门店时回退到当前店铺
            val storeId = paramJson.optString("storeId")
                .trim()
                .takeIf { it.isNotEmpty() }
                ?: MUserManager.getShopId()?.takeIf { it.isNotBlank() }

            // storeId can still be null here when the shop id is missing or blank.
            ExportPreviewPrintArgs.DistributionPrintArgs(
                exportType,
                selectIdList,
                storeId
            )
        } catch (e: Exception) {
            // Malformed JSON, or any exception from the shop lookup, yields null instead of
            // propagating.
            null
        }
    }
}
