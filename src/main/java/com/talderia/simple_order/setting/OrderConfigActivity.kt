/*
 * Lets the user pick display modes for six order-entry settings and save them together. loadConfig
 * copies the stored values from MUserManager into six Int fields and shows each one as a label.
 * Tapping a row opens a drawer dialog, and the chosen option rewrites one field and its label.
 * Nothing is written back until the confirm button runs saveConfig. That method stores all six
 * fields, posts EventOrderConfigRefresh on the default EventBus and closes the screen, so leaving
 * any other way drops the pending choices.
 */
package com.talderia.simple_order.setting

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventOrderConfigRefresh

import org.greenrobot.eventbus.EventBus

class OrderConfigActivity : BaseActivity() {
    /**
     * Working copies of the stored settings. Each dialog reads one of these to mark the current
     * option and writes the picked value back here.
     */
    private var scanConfig: Int = 0
    private var addConfig: Int = 0
    private var aiConfig: Int = 0
    private var remarkConfig: Int = 0
    private var addressConfig: Int = 0
    private var businessTimeConfig: Int = 0

    /**
     * Pairs a dialog label with the Int code stored for that choice. The same label can map to
     * different codes in different settings.
     */
    data class OptionItem(val name: String, val value: Int)

    override fun getLayoutId() = R.layout.activity_order_config

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "开单选款配置"
        // Listeners are bound before loading, but no dialog can open before initView returns, so
        // the fields are filled by the time any selection predicate runs.
        initListerner()
        loadConfig()
    }

    /**
     * Each update method maps its own field to a label. A stored code outside its known set still
     * shows the code-0 label, while the field keeps the raw code, which saveConfig writes back
     * unchanged.
     */
    private fun loadConfig() {
        scanConfig = MUserManager.saleOrderScanBtnValue()
        addConfig = MUserManager.saleOrderAddBtnValue()
        aiConfig = MUserManager.saleOrderAiBtnValue()
        remarkConfig = MUserManager.saleOrderRemarkValue()
        addressConfig = MUserManager.saleOrderAddressValue()
        businessTimeConfig = MUserManager.saleOrderBusinessTimeValue()

        updateScanText()
        updateAddText()
        updateAiText()
        updateRemarkText()
        updateAddressText()
        updateBusinessTimeText()
    }

    private fun initListerner() {
        findViewById<LinearLayout>(R.id.ll_scan).setOnClickListener {
            showScanOptionDialog()
        }

        findViewById<LinearLayout>(R.id.ll_add).setOnClickListener {
            showAddOptionDialog()
        }

        findViewById<LinearLayout>(R.id.ll_ai).setOnClickListener {
            showAiOptionDialog()
        }

        findViewById<LinearLayout>(R.id.ll_remark).setOnClickListener {
            showRemarkOptionDialog()
        }

        findViewById<LinearLayout>(R.id.ll_address).setOnClickListener {
            showAddressOptionDialog()
        }

        findViewById<LinearLayout>(R.id.ll_business_time).setOnClickListener {
            showBusinessTimeOptionDialog()
        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            saveConfig()
        }
    }

    /**
     * Codes here run 0 to 2 in label order. updateScanText must use the same mapping, or the row
     * label would disagree with the option the dialog marks as selected.
     */
    private fun showScanOptionDialog() {
        val options = arrayListOf(
            OptionItem("显示", 0),
            OptionItem("划屏显示", 1),
            OptionItem("隐藏", 2)
        )

        // A new dialog is built on every tap and configured between initDialog and showDialog with
        // a title, setGoneAdd and setVisibleClose.
        val dialog = BaseDrawerDialog(this)
        dialog.initDialog()

        dialog.setTitle("扫一扫")
        dialog.setGoneAdd()
        dialog.setVisibleClose()

        // The first lambda gives each row its text, and the second marks the row whose code equals
        // scanConfig as selected. The third handles a tap; a null item is ignored, so the field
        // keeps its value.
        dialog.initAdapter(
            options,
            { item -> item.name },
            { item -> item.value == scanConfig },
            { position, item ->
                item?.let {
                    scanConfig = it.value
                    updateScanText()
                }
            }
        )

        dialog.showDialog()
    }

    /**
     * Unlike scan and AI, this setting stores 1 for "显示" and 0 for "划屏显示". updateAddText mirrors
     * that swap, so picking "显示" sets addConfig to 1.
     */
    private fun showAddOptionDialog() {
        val options = arrayListOf(
            OptionItem("显示", 1),
            OptionItem("划屏显示", 0),
            OptionItem("隐藏", 2)
        )

        val dialog = BaseDrawerDialog(this)
        dialog.initDialog()

        dialog.setTitle("添加商品")
        dialog.setGoneAdd()
        dialog.setVisibleClose()

        dialog.initAdapter(
            options,
            { item -> item.name },
            { item -> item.value == addConfig },
            { position, item ->
                item?.let {
                    addConfig = it.value
                    updateAddText()
                }
            }
        )

        dialog.showDialog()
    }

    private fun updateScanText() {
        findViewById<TextView>(R.id.text_scan).text = when (scanConfig) {
            0 -> "显示"
            1 -> "划屏显示"
            2 -> "隐藏"
            else -> "显示"
        }
    }

    /**
     * Falls back to "划屏显示" for unknown codes, which is this setting's label for code 0, in line
     * with every other setting defaulting to its code-0 label.
     */
    private fun updateAddText() {
        findViewById<TextView>(R.id.text_add).text = when (addConfig) {
            0 -> "划屏显示"
            1 -> "显示"
            2 -> "隐藏"
            else -> "划屏显示"
        }
    }

    /**
     * Uses the same 0 to 2 coding as scan, so updateAiText can share that label order.
     */
    private fun showAiOptionDialog() {
        val options = arrayListOf(
            OptionItem("显示", 0),
            OptionItem("划屏显示", 1),
            OptionItem("隐藏", 2)
        )

        val dialog = BaseDrawerDialog(this)
        dialog.initDialog()

        dialog.setTitle("AI开单")
        dialog.setGoneAdd()
        dialog.setVisibleClose()

        dialog.initAdapter(
            options,
            { item -> item.name },
            { item -> item.value == aiConfig },
            { position, item ->
                item?.let {
                    aiConfig = it.value
                    updateAiText()
                }
            }
        )

        dialog.showDialog()
    }

    private fun updateAiText() {
        findViewById<TextView>(R.id.text_ai).text = when (aiConfig) {
            0 -> "显示"
            1 -> "划屏显示"
            2 -> "隐藏"
            else -> "显示"
        }
    }

    /**
     * In this two-choice setting, 1 means "显示" and 0 means "隐藏". Business time uses the same
     * coding, and the address setting uses the reverse.
     */
    private fun showRemarkOptionDialog() {
        val options = arrayListOf(
            OptionItem("显示", 1),
            OptionItem("隐藏", 0)
        )

        val dialog = BaseDrawerDialog(this)
        dialog.initDialog()

        dialog.setTitle("订单备注")
        dialog.setGoneAdd()
        dialog.setVisibleClose()

        dialog.initAdapter(
            options,
            { item -> item.name },
            { item -> item.value == remarkConfig },
            { position, item ->
                item?.let {
                    remarkConfig = it.value
                    updateRemarkText()
                }
            }
        )

        dialog.showDialog()
    }

    private fun updateRemarkText() {
        findViewById<TextView>(R.id.text_remark).text = when (remarkConfig) {
            0 -> "隐藏"
            1 -> "显示"
            else -> "隐藏"
        }
    }

    /**
     * Address inverts the two-choice coding, with 0 for "显示" and 1 for "隐藏", so selecting "隐藏"
     * stores 1.
     */
    private fun showAddressOptionDialog() {
        val options = arrayListOf(
            OptionItem("显示", 0),
            OptionItem("隐藏", 1)
        )

        val dialog = BaseDrawerDialog(this)
        dialog.initDialog()

        dialog.setTitle("收货地址")
        dialog.setGoneAdd()
        dialog.setVisibleClose()

        dialog.initAdapter(
            options,
            { item -> item.name },
            { item -> item.value == addressConfig },
            { position, item ->
                item?.let {
                    addressConfig = it.value
                    updateAddressText()
                }
            }
        )

        dialog.showDialog()
    }

    private fun updateAddressText() {
        findViewById<TextView>(R.id.text_address).text = when (addressConfig) {
            0 -> "显示"
            1 -> "隐藏"
            else -> "显示"
        }
    }

    /**
     * Codes match the remark setting, so updateBusinessTimeText shows "显示" only when
     * businessTimeConfig is 1.
     */
    private fun showBusinessTimeOptionDialog() {
        val options = arrayListOf(
            OptionItem("显示", 1),
            OptionItem("隐藏", 0)
        )

        val dialog = BaseDrawerDialog(this)
        dialog.initDialog()

        dialog.setTitle("业务时间")
        dialog.setGoneAdd()
        dialog.setVisibleClose()

        dialog.initAdapter(
            options,
            { item -> item.name },
            { item -> item.value == businessTimeConfig },
            { position, item ->
                item?.let {
                    businessTimeConfig = it.value
                    updateBusinessTimeText()
                }
            }
        )

        dialog.showDialog()
    }

    private fun updateBusinessTimeText() {
        findViewById<TextView>(R.id.text_business_time).text = when (businessTimeConfig) {
            0 -> "隐藏"
            1 -> "显示"
            else -> "隐藏"
        }
    }

    /**
     * Writes every field, including ones the user never changed. The refresh event is posted only
     * after all six saves, and the activity finishes last.
     */
    private fun saveConfig() {
        MUserManager.saveSaleOrderScanBtn(scanConfig)
        MUserManager.saveSaleOrderAddBtn(addConfig)
        MUserManager.saveSaleOrderAiBtn(aiConfig)
        MUserManager.saveSaleOrderRemark(remarkConfig)
        MUserManager.saveSaleOrderAddress(addressConfig)
        MUserManager.saveSaleOrderBusinessTime(businessTimeConfig)

        EventBus.getDefault().post(EventOrderConfigRefresh())
        finish()
    }
}
