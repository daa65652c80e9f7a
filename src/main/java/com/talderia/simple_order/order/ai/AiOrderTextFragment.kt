/*
 * Hosts a text box where the user types an order description, then hands the trimmed text to the
 * hosting activity's AiOrderHandler for recognition. The draft is mirrored into SpUtils on every
 * edit, restored when the view is built, and removed when the box is emptied or the handler
 * reports success. A deep-think flag is read from and written to KVUtils, restyles its button
 * whenever it changes, and is passed along with each recognition request. When the order page
 * already has sale lines, a dialog first asks whether the request should clear them.
 */
package com.talderia.simple_order.order.ai

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.hjq.shape.layout.ShapeLinearLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.ResourceUtil
import com.talderia.simple_order.R
import com.talderia.simple_order.handler.AiOrderHandler

/**
 * AI Order 文本识别 Fragment
 */
class AiOrderTextFragment : BaseFragment() {
    // 深度思考状态
    private var isDeepThinkEnabled = false

    companion object {
        /**
         * SpUtils key for the draft text; the deep-think flag lives under a separate KVUtils key.
         */
        private const val KEY_TEXT_INPUT_CACHE = "ai_order_text_input_cache"
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_ai_order_text
    }

    /**
     * Restoring the draft in initViews runs before initListeners attaches the TextWatcher, so
     * setting the cached text does not write it back to the cache.
     */
    override fun initView(v: View) {
        super.initView(v)
        initViews()
        initListeners()
        
        // 从 KVUtils 读取深度思考状态
        isDeepThinkEnabled = KVUtils.get().getBoolean("ai_order_text_deep_think", false)
        setDeepThinkButtonStyle(isDeepThinkEnabled)
        
        // 深度思考按钮点击事件
        requireView().findViewById<ShapeLinearLayout>(R.id.ll_deep_think).setOnClickListener {
            // Each tap flips the flag, restyles the button and persists the new value, so the
            // choice survives recreation of the fragment.
            isDeepThinkEnabled = !isDeepThinkEnabled
            setDeepThinkButtonStyle(isDeepThinkEnabled)
            // 存到 KVUtils 本地
            KVUtils.get().putBoolean("ai_order_text_deep_think", isDeepThinkEnabled)
        }
        
        // 深度思考提示图标点击事件
        requireView().findViewById<ImageView>(R.id.iv_deep_think_tips).setOnClickListener {
            showDeepThinkTipsDialog()
        }
    }
    
    private fun initViews() {
        // 恢复缓存内容
        restoreCachedContent()
    }
    
    /**
     * 恢复缓存内容
     */
    private fun restoreCachedContent() {
        // A missing value becomes an empty string, so the counter shows 0 instead of failing.
        val cachedText = SpUtils.getString(mContext, KEY_TEXT_INPUT_CACHE) ?: ""
        if (cachedText.isNotEmpty()) {
            requireView().findViewById<AppCompatEditText>(R.id.et_text_input).setText(cachedText)
            updateTextCount(cachedText.length)
        } else {
            updateTextCount(0)
        }
    }
    
    /**
     * 清除缓存
     */
    private fun clearCache() {
        SpUtils.removeValues(mContext, KEY_TEXT_INPUT_CACHE)
    }
    
    /**
     * 保存内容到缓存
     */
    private fun saveToCache(text: String) {
        // Empty text is never written; emptying the cache goes through clearCache instead.
        if (text.isNotEmpty()) {
            SpUtils.saveString(mContext, KEY_TEXT_INPUT_CACHE, text)
        }
    }

    private fun initListeners() {
        // 监听输入框内容变化，更新字数统计
        requireView().findViewById<AppCompatEditText>(R.id.et_text_input).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, including programmatic setText calls such as the one in the
            // clear button.
            override fun afterTextChanged(s: Editable?) {
                // The counter uses the untrimmed length, so "  ab " counts 5 while the cache
                // stores "ab".
                val text = s?.toString() ?: ""
                updateTextCount(text.length)
                // 自动保存到缓存
                val trimmedText = text.trim()
                // A whitespace-only box removes the draft instead of saving blanks.
                if (trimmedText.isNotEmpty()) {
                    saveToCache(trimmedText)
                } else {
                    clearCache()
                }
            }
        })

        // 清空按钮
        requireView().findViewById<TextView>(R.id.btn_clear).setOnClickListener {
            // setText("") already fires afterTextChanged, which zeroes the counter and clears the
            // cache; the next calls do the same work directly.
            requireView().findViewById<AppCompatEditText>(R.id.et_text_input).setText("")
            requireView().findViewById<AppCompatEditText>(R.id.et_text_input).clearFocus()
            updateTextCount(0)
            clearCache()
        }

        // 确认按钮
        requireView().findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // Trimmed here as in the watcher, so whitespace-only input counts as empty and shows
            // the toast.
            val text = requireView().findViewById<AppCompatEditText>(R.id.et_text_input).text?.toString()?.trim()
            if (text.isNullOrEmpty()) {
                ToastUtils.showToast("请输入内容")
                return@setOnClickListener
            }
            
            // 检查页面是否有售单
            if (Constants.ORDER_SALE_PAGE_IS_EMPTY) {
                // 页面没有售单，直接执行识别
                handleTextInput(text, false)
            } else {
                // 页面有售单，弹框询问
                PSMsgDialog(mContext)
                    .setTitle_2(getString(R.string.ai_order_operation_reminder_title))
                    .setMsg(getString(R.string.ai_order_operation_reminder_msg))
                    .setLeft(getString(R.string.ai_order_cover_existing))
                    .setRight(getString(R.string.ai_order_continue_add))
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        // The cancel callback sends needClear true, asking the handler to clear
                        // the existing sale lines.
                        override fun onBtnCancelClick() {
                            handleTextInput(text, true)
                        }

                        // The ok callback keeps the existing lines and adds the recognized ones.
                        override fun onBtnOkClick() {
                            handleTextInput(text, false)
                        }

                    }).showCloseView().show()
            }
        }
    }

    /**
     * 设置深度思考按钮样式
     */
    private fun setDeepThinkButtonStyle(isEnabled: Boolean) {
        // Border, icon and label colour switch together so the three views always reflect the same
        // state.
        if (isEnabled) {
            // 选中状态：边框颜色 #7468f2
            requireView().findViewById<ShapeLinearLayout>(R.id.ll_deep_think).shapeDrawableBuilder
                .setStrokeColor(Color.parseColor("#7468f2"))
                .intoBackground()
            requireView().findViewById<ImageView>(R.id.iv_deep_think).setImageResource(R.mipmap.ic_deep_think_selected)
            // 更新文字颜色为主题色
            requireView().findViewById<TextView>(R.id.tv_deep_think).setTextColor(Color.parseColor("#7468f2"))
        } else {
            // 默认状态：边框颜色 #999999
            requireView().findViewById<ShapeLinearLayout>(R.id.ll_deep_think).shapeDrawableBuilder
                .setStrokeColor(Color.parseColor("#999999"))
                .intoBackground()
            requireView().findViewById<ImageView>(R.id.iv_deep_think).setImageResource(R.mipmap.ic_deep_think_normal)
            // 更新文字颜色为默认色
            requireView().findViewById<TextView>(R.id.tv_deep_think).setTextColor(Color.parseColor("#333333"))
        }
    }

    /**
     * 显示深度思考提示弹框
     */
    private fun showDeepThinkTipsDialog() {
        // 创建一个 FrameLayout 容器
        val container = FrameLayout(requireActivity())
        
        // 创建 TextView 作为提示内容布局
        val tipsView = TextView(requireActivity()).apply {
            // 设置背景图片
            setBackground(ResourceUtil.getDrawableById(R.mipmap.ic_deep_think_hint_bg))
            // 设置最小高度（70dp，即背景图片高度）
            minHeight = UIUtils.dip2px(GlobalApplication.getContext(), 70f)
            // 设置内边距（左5dp，上8dp，右5dp，下16dp）
            setPadding(
                UIUtils.dip2px(GlobalApplication.getContext(), 5f), // 左边距
                UIUtils.dip2px(GlobalApplication.getContext(), 8f), // 上边距
                UIUtils.dip2px(GlobalApplication.getContext(), 5f), // 右边距
                UIUtils.dip2px(GlobalApplication.getContext(), 16f) // 下边距
            )
            // 设置文字大小 12sp、颜色 #666666
            textSize = 12f
            setTextColor(Color.parseColor("#666666"))
            // The tip is built in code rather than from a layout, so its text, sizes and colours
            // are all set here.
            text = "为了提高准确率，开启深度思考后识别速度会有所降低，敬请谅解！"
            // 设置行间距（lineSpaceMultiplier=1, lineSpaceExtra=2dp）
            setLineSpacing(UIUtils.dip2px(GlobalApplication.getContext(), 2f).toFloat(), 1f)
        }
        
        // 计算 TextView 的布局参数（宽度135dp）
        val params = FrameLayout.LayoutParams(
            UIUtils.dip2px(GlobalApplication.getContext(), 135f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Pins the tip to the top-right of the full-screen container; its vertical position is set
        // later through topMargin.
        params.gravity = android.view.Gravity.END or android.view.Gravity.TOP
        // 设置距离屏幕右边的距离
        params.setMarginEnd(UIUtils.dip2px(GlobalApplication.getContext(), 7f))
        
        // The container becomes the dialog's content, and its empty area is what receives taps.
        container.addView(tipsView, params)
        
        // 在布局完成后计算位置和高度
        container.post {
            // 获取图标的位置
            val iconView = requireView().findViewById<ImageView>(R.id.iv_deep_think_tips)
            val iconLocation = IntArray(2)
            // Screen coordinates are used because the dialog window covers the whole screen, so
            // the container's origin is assumed to match the screen's.
            iconView.getLocationOnScreen(iconLocation)
            
            // 使用最小高度（70dp），如果内容更高则使用实际高度
            val minHeight = UIUtils.dip2px(GlobalApplication.getContext(), 70f)
            // Example: if 70dp converts to 140 px and the text measures 180 px, the height becomes
            // 180; if it measures 120 px, the height stays at 140.
            val checkHeight = if (tipsView.measuredHeight > minHeight) tipsView.measuredHeight else minHeight
            
            // 更新参数：高度
            params.height = checkHeight
            // 让提示底部与图标顶部对齐，topMargin 不小于 0
            val calculatedTopMargin = iconLocation[1] - checkHeight
            // Example: icon top at 300 px with a height of 180 gives a margin of 120, which places
            // the tip's bottom on the icon; an icon top at 100 gives -80, which is clamped to 0.
            params.topMargin = calculatedTopMargin.coerceAtLeast(0)
            // Reassigning layoutParams requests a new layout with the computed height and margin.
            tipsView.layoutParams = params
        }
        
        // 显示为全屏弹框
        val dialog = CommonDialog.Builder(requireActivity())
            .setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setContentView(container)
            .setCancelable(false)
            .show()
        
        // 点击任意区域关闭弹框
        container.setOnClickListener {
            // The dialog is built with setCancelable(false), so a tap on the container is the path
            // this code provides for closing it.
            dialog.dismiss()
        }
    }

    /**
     * 处理文本输入
     */
    private fun handleTextInput(text: String?, needClear: Boolean) {
        // Guards against calls with empty text, although both callers already pass trimmed,
        // non-empty text.
        if (text.isNullOrEmpty()) {
            return
        }
        // If the host is not an AiOrderActivity, the handler is null: the draft is still saved,
        // but no recognition request is made.
        val handler = (activity as? AiOrderActivity)?.aiHandler
        // 保存到缓存
        saveToCache(text)
        // 调用处理逻辑，传递清理缓存回调
        handler?.handleTextRecognition(text, object : AiOrderHandler.CacheClearCallback {
            // Only the stored draft is removed; the text in the box stays until the user edits or
            // clears it, and any later edit saves it again.
            override fun onSuccess() {
                // 成功时清理缓存
                clearCache()
            }
        }, needClear, true, isDeepThinkEnabled)
    }

    private fun updateTextCount(count: Int) {
        // Called from restore, from the watcher and from the clear button, so it is the only place
        // the label text is built.
        requireView().findViewById<TextView>(R.id.tv_text_count).text = "字数：$count"
    }
}
