/*
 * Runs a script in a WebView page that reads two meta tags, the title and readyState, then sorts
 * the page into PASS, MISSING, REJECT or ERROR and reports the result as a MobclickAgent event.
 * check() asks MUserManager whether a failed check should block the page. When blocking is on,
 * whitelisted URLs skip the script. When it is off, the script still runs and events carry
 * noHandle=1. The script's result comes back later through the caller's evaluateJavascript
 * callback, passes through parseJsJson, and goes to handleResult, which builds the event
 * parameters from baseParams and calls onStatus only when blocking is on.
 */
package com.talderia.core.h5

import android.content.Context
import android.net.Uri
import android.util.Log

import com.talderia.core.utils.MUserManager
import com.umeng.analytics.MobclickAgent

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * WebView MetaCheck 独立管理器。
 *
 * 负责判定、JS 执行、埋点上报。
 */
object WebViewMetaChecker {

    /**
     * Every path inside the try/catch returns a JSON string. A missing tag gives empty content and
     * a false *Exists flag, which is how handleResult tells MISSING apart from REJECT.
     */
    private const val JS_CODE = """
(function() {
    try {
        var s1 = document.querySelector('meta[name="server-signature"]');
        var signature = s1 ? (s1.content || "") : "";

        var s2 = document.querySelector('meta[name="domain-verification"]');
        var verification = s2 ? (s2.content || "") : "";

        var title = document.title;
        if (!title || typeof title !== 'string') title = "";

        var state = document.readyState;
        if (!state) state = "";

        var result = {
            signature: signature,
            verification: verification,
            readyState: state,
            signatureExists: !!s1,
            verificationExists: !!s2,
            pageTitle: title
        };

        return JSON.stringify(result);
    } catch (e) {
        return JSON.stringify({
            error: e.message ? String(e.message) : "unknown"
        });
    }
})();
"""

    /**
     * Runs the meta check script; returns whether a failed check should block the page.
     */
    fun check(
        context: Context?,
        initialUrl: String?,
        currentUrl: String?,
        evaluateJavascript: (String, (String?) -> Unit) -> Unit,
        onStatus: (MetaCheckStatus) -> Unit
    ): Boolean {
        // This flag is read once and used three ways: it gates the whitelist shortcut, becomes
        // blockOnFail in handleResult, and is the return value.
        val isNeedMetaCheckH5 = MUserManager.isNeedMetaCheckH5()

        // The whitelist is checked only when blocking, so in non-blocking mode whitelisted pages
        // are still checked and reported.
        if (isNeedMetaCheckH5 && isInWhiteList(currentUrl)) {
            return false
        }

        // These values are captured now, before the asynchronous callback, so the event reflects
        // them as of this call.
        val safeUrl = currentUrl.orEmpty()
        val phoneNumber = MUserManager.getPhoneNumberFinal().orEmpty()

        evaluateJavascript(JS_CODE) { result ->
            handleResult(context, isNeedMetaCheckH5, initialUrl.orEmpty(), safeUrl, phoneNumber, result, onStatus)
        }

        // Returns before the script result arrives; onStatus is called later only when this value
        // is true.
        return isNeedMetaCheckH5
    }

    private fun isInWhiteList(currentUrl: String?): Boolean {
        val whiteList = MUserManager.getWebWhiteList()
        if (whiteList.isNullOrEmpty()) {
            return false
        }

        val url = currentUrl.orEmpty()
        for (allowedUrl in whiteList) {
            if (matchesWhiteEntry(url, allowedUrl)) {
                return true
            }
        }
        return false
    }

    internal fun matchesWhiteEntry(url: String, entry: String): Boolean {
        val uri = Uri.parse(url)
        // A URL with no host, such as about:blank, never matches.
        val host = uri.host ?: return false
        val hasScheme = entry.contains("://")
        val allowed = Uri.parse(if (hasScheme) entry else "https://$entry")
        val allowedHost = allowed.host ?: return false
        if (hasScheme && !allowed.scheme.equals(uri.scheme, ignoreCase = true)) return false
        if (!host.equals(allowedHost, ignoreCase = true) &&
            !host.lowercase().endsWith("." + allowedHost.lowercase())) return false
        // This is a plain string prefix test on encoded paths. An entry with no path matches every
        // path.
        return uri.encodedPath.orEmpty().startsWith(allowed.encodedPath.orEmpty())
    }

    private fun handleResult(
        context: Context?,
        blockOnFail: Boolean,
        initialUrl: String,
        currentUrl: String,
        phoneNumber: String,
        result: String?,
        onStatus: (MetaCheckStatus) -> Unit
    ) {
        try {
            // The script's error object parses without trouble but has none of the fields below,
            // so it falls through to MISSING.
            val json = parseJsJson(result)
            val signature = json.optString("signature")
            val verification = json.optString("verification")
            val readyState = json.optString("readyState", "unknown")
            val signatureExists = json.optBoolean("signatureExists", false)
            val verificationExists = json.optBoolean("verificationExists", false)
            val pageTitle = json.optString("pageTitle", "")

            // A page passes only if the signature has this prefix and the verification text
            // matches exactly.
            val isValid = signature.startsWith("YEB-APP-") && verification == "shop-app.example.verified"
            // If a tag exists but its content is empty, the page counts as REJECT, not MISSING.
            val missingMeta = !signatureExists && !verificationExists && signature.isEmpty() && verification.isEmpty()
            val status = when {
                isValid -> MetaCheckStatus.PASS
                missingMeta -> MetaCheckStatus.MISSING
                else -> MetaCheckStatus.REJECT
            }

            val loadData = baseParams(result, initialUrl, currentUrl, phoneNumber, readyState)
            loadData["signatureExists"] = signatureExists.toString()
            loadData["verificationExists"] = verificationExists.toString()
            loadData["pageTitle"] = pageTitle
            // noHandle marks events whose outcome did not affect the page.
            if (!blockOnFail) {
                loadData["noHandle"] = "1"
            }

            if (isValid) {
                Log.d("DNSCheck", "检测通过")
                report(context, "webview_check_success", loadData)
                if (blockOnFail) {
                    onStatus(MetaCheckStatus.PASS)
                }
            } else {
                // The raw meta values are sent only with failure events.
                loadData["signature"] = signature
                loadData["verification"] = verification
                report(context, "webview_check_failed", loadData)
                if (blockOnFail) {
                    onStatus(status)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // readyState is "unknown" here because no parsed data is available.
            report(context, "webview_check_exception", baseParams(result, initialUrl, currentUrl, phoneNumber, "unknown"))
            if (blockOnFail) {
                onStatus(MetaCheckStatus.ERROR)
            }
        }
    }

    /** The object of an evaluateJavascript result, which is the JSON encoding of the script's value (an object or its JSON string). */
    internal fun parseJsJson(result: String?): JSONObject {
        // WebView returns "null" when the script yields no value.
        if (result.isNullOrBlank() || result == "null") {
            throw JSONException("empty")
        }
        // A result like {"a":1} comes back as an object directly. A result like "{\"a\":1}" comes
        // back as a String, which is then parsed a second time.
        return when (val parsed = JSONTokener(result).nextValue()) {
            is JSONObject -> parsed
            is String -> JSONObject(parsed)
            else -> throw JSONException("unexpected")
        }
    }

    private fun baseParams(
        result: String?,
        initialUrl: String?,
        currentUrl: String?,
        phoneNumber: String?,
        readyState: String?
    ): HashMap<String, String?> {
        return hashMapOf<String, String?>().apply {
            this["result"] = result.orEmpty()
            this["url"] = initialUrl
            this["initialUrl"] = initialUrl
            this["currentUrl"] = currentUrl
            // This is an exact string comparison of the two URLs.
            this["urlMatch"] = (initialUrl == currentUrl).toString()
            this["phoneNumber"] = phoneNumber
            this["readyState"] = readyState
            // The time recorded is when the parameters are built, after the script result arrives.
            this["timestamp"] = System.currentTimeMillis().toString()
        }
    }

    private fun report(context: Context?, eventId: String, params: HashMap<String, String?>) {
        // Without a Context, the event is dropped silently.
        if (context == null) {
            return
        }
        MobclickAgent.onEvent(context, eventId, params)
    }
}
