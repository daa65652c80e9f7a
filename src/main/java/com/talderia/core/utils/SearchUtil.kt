/*
 * Binds an EditText to search callbacks and debounces them. Either addTextChange overload stores
 * views and callbacks in fields, then setTextChangedListenerAndContent attaches one TextWatcher.
 * On each change in a focused field, that watcher dispatches the trimmed text at once or posts it
 * to the shared Handler after delayMillis. The watcher reads its fields when each change happens,
 * so setters called after binding alter the live behaviour. SearchBack receives the trimmed text;
 * SearchCompleteBack receives the raw Editable.
 */
package com.talderia.core.utils

import android.app.Activity
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.peltafen.utils.utils.AppUtils
import java.lang.ref.WeakReference

/**
 * search util
 */
class SearchUtil {
    /**
     * Holds the trimmed text of the latest handled change, and the delayed callback reads this
     * field when it fires.
     */
    private var searchWord: String = ""

    fun getSearchWord(): String {
        return searchWord
    }

    fun setSearchWord(searchWord: String) {
        this.searchWord = searchWord
    }


    /**
     * Holds the Editable from the latest handled change and stays null until the first one, so the
     * search key can pass null.
     */
    private var searchEditable: Editable? = null

    fun getSearchEditable(): Editable? {
        return searchEditable
    }

    fun setSearchEditable(searchEditable: Editable?) {
        this.searchEditable = searchEditable
    }

    /**
     * Setting this to false makes the watcher skip exactly one change, after which it resets to
     * true.
     */
    private var needSearch = true

    fun getNeedSearch(): Boolean {
        return needSearch
    }

    fun setNeedSearch(needSearch: Boolean) {
        this.needSearch = needSearch
    }

    /**
     * Records, in epoch millis, when the last dispatch or clear-button press happened.
     */
    private var lastSearchTime: Long = 0

    fun getLastSearchTime(): Long {
        return lastSearchTime
    }

    fun setLastSearchTime(lastSearchTime: Long) {
        this.lastSearchTime = lastSearchTime
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this class must
     * be built on a thread that has one.
     */
    private var handler = Handler()

    fun getHandler(): Handler {
        return handler
    }

    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    /**
     * Holds the text last sent to the callbacks, and a delayed post fires only if the current text
     * differs from it.
     */
    private var lastSearchData: String = ""

    fun getLastSearchData(): String {
        return lastSearchData
    }

    fun setLastSearchData(lastSearchData: String) {
        this.lastSearchData = lastSearchData
    }

    private var et_search: EditText? = null

    fun getEt_search(): EditText? {
        return et_search
    }

    fun setEt_search(et_search: EditText?) {
        this.et_search = et_search
    }

    private var action_clean: ImageView? = null

    fun getAction_clean(): ImageView? {
        return action_clean
    }

    fun setAction_clean(action_clean: ImageView?) {
        this.action_clean = action_clean
    }

    private var searchBack: SearchBack? = null
    fun getSearchBack(): SearchBack? {
        return searchBack
    }

    fun setSearchBack(searchBack: SearchBack?) {
        this.searchBack = searchBack
    }

    private var searchCompleteBack: SearchCompleteBack? = null
    /**
     * Held weakly; the delayed callback checks it before dispatching.
     */
    private var mActivity: WeakReference<Activity>? = null

    fun getSearchCompleteBack(): SearchCompleteBack? {
        return searchCompleteBack
    }

    fun setSearchCompleteBack(searchCompleteBack: SearchCompleteBack?) {
        this.searchCompleteBack = searchCompleteBack
    }

    fun getMActivity(): WeakReference<Activity>? {
        return mActivity
    }

    fun setMActivity(mActivity: WeakReference<Activity>?) {
        this.mActivity = mActivity
    }

    /**
     * Is read each time a delayed search is posted, so a change applies from the next keystroke.
     */
    private var delayMillis: Long = 618L

    fun getDelayMillis(): Long {
        return delayMillis
    }

    fun setDelayMillis(delayMillis: Long) {
        this.delayMillis = delayMillis
    }

    /**
     * Maps null to an empty string and returns this for chaining.
     */
    fun setLastSearchData_2(lastSearchData: String?): SearchUtil {
        this.lastSearchData = lastSearchData ?: ""
        return this
    }


    /**
     * Only an explicit false skips the delay, while true and null both take the delayed path.
     */
    private var isDelay: Boolean? = true

    fun setIsDelay(isDelay: Boolean? = true): SearchUtil {
        this.isDelay = isDelay
        return this
    }

    fun isDelay(): Boolean? {
        return isDelay
    }

    fun setDelay(isDelay: Boolean?) {
        this.isDelay = isDelay
    }

    /**
     * after TextChanged 不响应按钮事件
     *
     * @param activity
     * @param et_search
     * @param isPrice
     * @param searchCompleteBack
     * @param isDelay
     * @param delayMillis
     */
    fun addTextChange(
        activity: Activity? = null,
        et_search: EditText, isPrice: Boolean,
        searchCompleteBack: SearchCompleteBack?,
        isDelay: Boolean? = true,
        delayMillis: Long = 618L
    ) {
        this.delayMillis = delayMillis
        this.isDelay = isDelay
        if (activity != null) {
            mActivity = WeakReference(activity)
        }
        this.et_search = et_search
        this.searchCompleteBack = searchCompleteBack
        // The fields are assigned before this call so the new watcher sees this caller's callback
        // and delay settings.
        setTextChangedListenerAndContent(et_search.text.toString(), isPrice)
        // Pressing search passes searchEditable, which is null if no change has been handled yet,
        // and returning true consumes the action.
        et_search.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && searchCompleteBack != null) {
                searchCompleteBack.afterTextChanged(searchEditable)
            }
            true
        }
    }

    /**
     * Removes the watcher kept in the tag so repeated calls never stack listeners, then calls
     * setText before the new watcher is attached so the preset content triggers no search.
     */
    fun setTextChangedListenerAndContent(contentText: String? = null, isPrice: Boolean = false) {
        if (et_search?.tag != null && et_search?.tag is TextWatcher) {
            et_search?.removeTextChangedListener(et_search?.tag as TextWatcher)
        }
        et_search?.setText(contentText)
        if (!contentText.isNullOrEmpty()) {
            et_search?.setSelection(et_search?.text?.length ?: 0)
            action_clean?.visibility = View.VISIBLE
        } else {
            action_clean?.visibility = View.GONE
            lastSearchData = ""
        }
        val tw = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                searchCompleteBack?.beforeTextChanged(s, start, count, after)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchCompleteBack?.onTextChanged(s, start, before, count)
            }

            override fun afterTextChanged(s: Editable?) {
                if (isPrice) {
                    AppUtils.checkInputValue(s, 7, 4)
                }
                if (!s.isNullOrEmpty()) {
                    action_clean?.visibility = View.VISIBLE
                } else {
                    action_clean?.visibility = View.GONE
                }
                // Ignores changes while the field lacks focus, such as programmatic text, and
                // re-arms needSearch instead.
                if (et_search == null || et_search?.hasFocus() == true) {
                    if (needSearch) {
                        searchWord = s.toString().trim()
                        searchEditable = s
                        val searchTime = System.currentTimeMillis()

                        // Cancels any pending post, so quick typing fires once: typing 'a' then
                        // 'b' 200 ms later cancels the first post and sends "ab" 618 ms after 'b'.
                        handler.removeCallbacksAndMessages(null)
                        // Empty text is dispatched at once, bypassing the delay.
                        if (searchWord.isEmpty()) {
                            lastSearchData = searchWord
                            lastSearchTime = searchTime
                            searchBack?.onSearchBack(searchWord)
                            searchCompleteBack?.afterTextChanged(s)
                        } else {
                            if (isDelay() == false) {
                                //取消延时
                                lastSearchData = searchWord
                                lastSearchTime = searchTime
                                searchBack?.onSearchBack(searchWord)
                                searchCompleteBack?.afterTextChanged(s)
                            } else {
                                handler.postDelayed({
                                    // Without an activity, the lifecycle check is skipped and the
                                    // callback always proceeds.
                                    if (mActivity != null) {
                                        if (mActivity == null) {
                                            return@postDelayed
                                        }
                                        //判断Activity是否销毁
                                        val activity: Activity? = mActivity?.get()
                                        // Drops the search if the activity has been collected or
                                        // is finishing.
                                        if (activity == null || activity.isFinishing) {
                                            return@postDelayed
                                        }
                                    }

                                    // 2、再判断文字变化没有变化
                                    if (lastSearchData != searchWord) {
                                        lastSearchData = searchWord
                                        lastSearchTime = searchTime
                                        searchBack?.onSearchBack(searchWord)
                                        searchCompleteBack?.afterTextChanged(s)
                                    }
                                }, delayMillis)
                            }
                        }
                    } else {
                        // This branch consumes the one suppressed change.
                        needSearch = true
                    }
                } else {
                    needSearch = true
                }
            }

        }
        et_search?.addTextChangedListener(tw)
        // The tag keeps this watcher so the next call can remove it, and it overwrites any other
        // tag value.
        et_search?.tag = tw

    }

    fun addTextChange(
        activity: Activity?,
        et_search: EditText,
        action_clean: ImageView?,
        searchBack: SearchBack?
    ) {
        this.mActivity = activity?.let { WeakReference(it) }
        this.et_search = et_search
        this.action_clean = action_clean
        this.searchBack = searchBack


        // With no content, this clears the field, hides the clear button, resets lastSearchData
        // and binds with isPrice false.
        setTextChangedListenerAndContent()
        action_clean?.setOnClickListener {
            searchWord = ""
            // Focus is requested before setText so the watcher's focus check passes and the empty
            // text reaches searchBack immediately.
            et_search.isFocusable = true
            et_search.requestFocus()
            et_search.isFocusableInTouchMode = true
            et_search.setText("")
            action_clean.visibility = View.GONE
            lastSearchTime = System.currentTimeMillis()
            if (activity != null) {
                AppUtils.hindSoftInputWindow(activity)
            }
        }
        // Sends the last text the watcher recorded, without waiting for the delay.
        et_search.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && searchBack != null) {
                searchBack.onSearchBack(searchWord)
            }
            true
        }

    }


    /**
     * Receives the trimmed search text, or an empty string when the field is cleared.
     */
    interface SearchBack {
        fun onSearchBack(editData: String)
    }

    /**
     * Mirrors TextWatcher; the two earlier methods fire on every change, while afterTextChanged
     * follows the debounced dispatch.
     */
    interface SearchCompleteBack {
        fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
        fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
        fun afterTextChanged(s: Editable?)
    }

}
