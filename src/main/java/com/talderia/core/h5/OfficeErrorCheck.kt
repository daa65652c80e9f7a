/*
 * Detects a failed Office preview inside a WebView. When invoked, it runs a script that collects
 * the body text and title of the page and of every frame it can reach. The result comes back on
 * the UI thread to be parsed. The parsed text and title are then matched against error phrases,
 * loading markers and title words. A match shows the fragment's error view, and the fragment's
 * officePreviewToastShown flag stops it from being shown again. The shared lastCheckText holder
 * keeps the previous call's text, so a later call can spot a finished page whose short text has
 * not changed.
 */
package com.talderia.core.h5

import com.google.gson.Gson
import com.tencent.smtt.sdk.WebView
import kotlin.jvm.internal.Ref

/**
 * Office 预览错误检测：读取页面及子 frame 的文本与标题，命中错误特征时显示错误提示。
 */
internal class OfficeErrorCheck(
    private val view: WebView,
    private val fragment: H5Fragment,
    private val lastCheckText: Ref.ObjectRef<String>
) : (Boolean) -> Unit {
    override fun invoke(isFinished: Boolean) {
        // Reading a frame's document can throw, for example for a frame from another origin. Each
        // inner try skips only that frame, so the rest still count. The script returns a JSON
        // object string with text and title.
        view.evaluateJavascript("""
            (function() {
                var t = '';
                var title = '';
                try {
                    t = (document.body && document.body.innerText) ? document.body.innerText : (document.documentElement ? document.documentElement.innerText : '');
                    title = document.title || '';
                } catch(_) {}
                try {
                    for (var j = 0; j < frames.length; j++) {
                        try {
                            var d = frames[j].document;
                            if (d && d.body) t += (d.body.innerText || '');
                            if (d && d.title) title += '|' + d.title;
                        } catch(_) {}
                    }
                } catch(_) {}
                return JSON.stringify({text: t || '', title: title || ''});
            })()
        """.trimIndent()) { result -> processOfficeErrorCheckResult(result, isFinished) }
    }

    private fun processOfficeErrorCheckResult(result: String?, isFinished: Boolean) {
                // Results need an activity because they are handled on its UI thread, so they are
                // dropped when the fragment has none.
                if (fragment.activity == null) return
                fragment.activity?.runOnUiThread {
                    // Once the error view is visible, every later result is ignored.
                    if (fragment.officePreviewToastShown) return@runOnUiThread
                    if (result == null || result.isBlank()) {
                        return@runOnUiThread
                    }
                    // text：清理后的文本；rawText：解析出的原始文本
                    var text = ""
                    var rawText = ""
                    var title = ""
                    try {
                        var jsonStr = result.trim()
                        // A result wrapped in quotes is treated as an encoded string. Stripping
                        // the outer quotes and unescaping inner quotes turns it back into an
                        // object, so "{\"text\":\"x\"}" becomes {"text":"x"}.
                        if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                            jsonStr = jsonStr.removeSurrounding("\"")
                            jsonStr = jsonStr.replace("\\\"", "\"")
                        }
                        try {
                            val gson = Gson()
                            val jsonObject = gson.fromJson(jsonStr, Map::class.java)
                            rawText = (jsonObject?.get("text") as? String) ?: ""
                            title = (jsonObject?.get("title") as? String) ?: ""
                            // After the partial unescape, both doubled and single escaped newline
                            // sequences may remain. They are turned into real newlines before
                            // trimming.
                            val textClean = rawText.replace("\\\\n", "\n").replace("\\n", "\n").trim()
                            text = textClean
                        } catch (parseError: Exception) {
                            // This fallback runs when Gson cannot parse the string. It reads the
                            // text value from just after its key up to the first quote that is not
                            // escaped.
                            try {
                                val textKey = "\"text\":\""
                                val textStart = jsonStr.indexOf(textKey) + textKey.length
                                var textEnd = textStart
                                var inEscape = false
                                while (textEnd < jsonStr.length) {
                                    if (inEscape) {
                                        inEscape = false
                                    } else if (jsonStr[textEnd] == '\\') {
                                        inEscape = true
                                    } else if (jsonStr[textEnd] == '"' && (jsonStr.getOrNull(textEnd - 1) != '\\')) {
                                        break
                                    }
                                    textEnd++
                                }
                                // 未找到结束引号时不截取
                                if (textEnd >= jsonStr.length) {
                                    textEnd = textStart
                                }
                                // rawText changes only when at least one character lies between
                                // the key and the closing quote.
                                if (textEnd > textStart) {
                                    rawText = jsonStr.substring(textStart, textEnd)
                                }
                                // The title value is scanned the same way, with the escape flag
                                // reset first.
                                val titleKey = "\"title\":\""
                                val titleStart = jsonStr.indexOf(titleKey) + titleKey.length
                                var titleEnd = titleStart
                                inEscape = false
                                while (titleEnd < jsonStr.length) {
                                    if (inEscape) {
                                        inEscape = false
                                    } else if (jsonStr[titleEnd] == '\\') {
                                        inEscape = true
                                    } else if (jsonStr[titleEnd] == '"' && (jsonStr.getOrNull(titleEnd - 1) != '\\')) {
                                        break
                                    }
                                    titleEnd++
                                }
                                if (titleEnd >= jsonStr.length) {
                                    titleEnd = titleStart
                                }
                                if (titleEnd > titleStart) {
                                    title = jsonStr.substring(titleStart, titleEnd)
                                }
                                val textClean = rawText.replace("\\\\n", "\n").replace("\\n", "\n").trim()
                                text = textClean
                            } catch (regexError: Exception) {
                                // If the manual scan throws, the whole trimmed result is used as
                                // both text and rawText, with its outer quotes, escaped quotes and
                                // newline escapes undone.
                                text = result.trim().removeSurrounding("\"").replace("\\\"", "\"").replace("\\n", "\n")
                                rawText = text
                            }
                        }
                    } catch (e: Exception) {
                        text = result.trim().removeSurrounding("\"").replace("\\\"", "\"").replace("\\n", "\n")
                        rawText = text
                    }
                    // Each phrase check looks at both the cleaned and the raw text, so a phrase is
                    // found whether or not its escapes were undone.
                    val hasAnError = text.contains("An error occurred", ignoreCase = true) ||
                            rawText.contains("An error occurred", ignoreCase = true)
                    val hasWeAreSorry = text.contains("We're sorry", ignoreCase = true) ||
                            rawText.contains("We're sorry", ignoreCase = true)
                    val hasUnsupportedBrowser = text.contains("Unsupported Browser") || text.contains("unsupported browser", ignoreCase = true) ||
                            rawText.contains("Unsupported Browser", ignoreCase = true) || rawText.contains("unsupported browser", ignoreCase = true)
                    val hasLoadingLowerCase = text.contains("正在加载") || rawText.contains("正在加载")
                    val hasLoadingCapital = text.contains("Loading", ignoreCase = true) || rawText.contains("Loading", ignoreCase = true)
                    val hasLoadingChinese = text.contains("加载中") || rawText.contains("加载中")
                    val hasErrorInTitle = title.contains("Error", ignoreCase = true) || title.contains("错误", ignoreCase = true) ||
                            title.contains("Unsupported", ignoreCase = true)
                    // Spaces and newlines are not counted, so "Loading...\n" counts 10 and is
                    // still very short.
                    val textLengthWithoutNewlines = text.replace("\n", "").replace(" ", "").length
                    val isTextVeryShort = textLengthWithoutNewlines <= 10
                    // Either an escaped or a real newline counts as a line break.
                    val hasNewlineInContent = rawText.contains("\\n") || rawText.contains("\n")
                    val hasErrorKeywords = hasAnError || hasWeAreSorry || hasUnsupportedBrowser
                    // A loading marker or error word in a title counts only once the page has
                    // finished and its text is very short.
                    val isOnlyLoadingText = isFinished && isTextVeryShort &&
                            (hasLoadingLowerCase || hasLoadingCapital || hasLoadingChinese || hasErrorInTitle)
                    // A finished page whose short, multi-line text matches the previous call's
                    // text is treated as stuck. This takes at least two calls, since the first one
                    // compares with the holder's starting value.
                    val isStaticLoadingPage = isFinished && isTextVeryShort && hasNewlineInContent && text == lastCheckText.element
                    // Error phrases trigger the view even before the page has finished; the other
                    // two cases need isFinished.
                    if (hasErrorKeywords || isOnlyLoadingText || isStaticLoadingPage) {
                        fragment.officePreviewToastShown = true
                        fragment.tvOfficeError?.visibility = android.view.View.VISIBLE
                    }
                    // The text is recorded whether or not the view was shown, so the next call
                    // compares against this result.
                    lastCheckText.element = text
        }
    }
}
