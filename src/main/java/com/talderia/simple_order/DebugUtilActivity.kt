/*
 * Debug screen for switching the server environment. startActivity packs a Configuration into the
 * intent, and initView reads it back and shows its URLs in editable fields. The menu picker can
 * replace that configuration with a preset. The confirm button writes the edited fields back into
 * it, persists them to shared preferences, re-initialises domain and object-storage setup, and
 * closes the screen. mCurrentConfiguration is the state shared by the picker, the confirm handler
 * and the field-filling lambda.
 */
package com.talderia.simple_order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.downupload.OssClientManager
import com.peltafen.common.view.dialog.MenuDialog
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.constants.Constants
import com.talderia.core.utils.Configuration
import com.talderia.core.utils.DebugUtils
import com.talderia.core.utils.JumpUtil
import org.json.JSONException
import org.json.JSONObject

class DebugUtilActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set only in initView from the intent extras. If the activity is started without extras, the
     * read on the following line throws UninitializedPropertyAccessException.
     */
    lateinit var mCurrentConfiguration: Configuration

    override fun getLayoutId(): Int = R.layout.activity_debug_util

    override fun initView() {
        super.initView()
        intent.extras?.let {
            // The !! throws if the bundle lacks the key, so this screen must be opened through
            // startActivity.
            mCurrentConfiguration = it.getParcelable(EXTRA_CONFIGURATION)!!
        }
        findViewById<TextView>(R.id.textServerSelector).text = mCurrentConfiguration.toString()
        updateConfigurationView(mCurrentConfiguration)
        findViewById<Button>(R.id.btn_host_ok).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_server_selector).setOnClickListener(this)
        findViewById<Button>(R.id.btn_loginout).setOnClickListener {
            JumpUtil.jumpToLogin()
        }
        findViewById<Button>(R.id.btn_default).setOnClickListener {
            JumpUtil.jumpToMain()
        }
        findViewById<Button>(R.id.btn_simple).setOnClickListener {
            JumpUtil.jumpSimpleMainActivity()
        }
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "环境切换"
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_server_selector -> {
                // Selecting an entry swaps in the preset at that index and refills every field,
                // which discards any edits not yet confirmed.
                MenuDialog.createDialog(mContext, null, Configuration.getServerNames()) { index: Int ->
                    mCurrentConfiguration = Configuration.getConfigurationByIndex(index)
                    findViewById<TextView>(R.id.textServerSelector).text = mCurrentConfiguration.name
                    updateConfigurationView(mCurrentConfiguration)
                }.show()

            }
            R.id.btn_host_ok -> {
                val id = mCurrentConfiguration.id
                if (id == 0) {
                    Constants.setSelectedServerType(1)
                }
                // The predicate strips leading and trailing characters up to and including the
                // space character, control characters among them, in the same way as Java's
                // String.trim.
                mCurrentConfiguration.serverHostUrl = findViewById<EditText>(R.id.inputMainServer).text.toString().trim { it <= ' ' }
                mCurrentConfiguration.serverSocket = findViewById<EditText>(R.id.et_socket).text.toString().trim { it <= ' ' }
                mCurrentConfiguration.serverResourceUrlImg = findViewById<EditText>(R.id.inputImageServer).text.toString().trim { it <= ' ' }
                mCurrentConfiguration.serverResourceUrlH5 = findViewById<EditText>(R.id.inputH5Server).text.toString().trim { it <= ' ' }
                mCurrentConfiguration.severH5Special = findViewById<EditText>(R.id.inputH5ServerShare).text.toString().trim { it <= ' ' }

                // The URLs are stored as one JSON string under "sp_key_select_host", and the
                // configuration id is saved separately further down. simpleH5Share is not copied
                // back from its field, so the value stored is whatever the Configuration already
                // held.
                val json = JSONObject()
                try {
                    json.put("serverHostUrl", mCurrentConfiguration.serverHostUrl)
                    json.put("serverSocket", mCurrentConfiguration.serverSocket)
                    json.put("serverResourceUrlH5", mCurrentConfiguration.serverResourceUrlH5)
                    json.put("serverResourceUrlImg", mCurrentConfiguration.serverResourceUrlImg)
                    json.put("serverH5Special", mCurrentConfiguration.severH5Special)
                    json.put("simpleH5Share", mCurrentConfiguration.simpleH5Share)
                    SpUtils.saveCacheString(GlobalApplication.getContext(), "sp_key_select_host", json.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Id 0 maps to server type 1, and every other id maps to 0.
                val serverType: Int = if (mCurrentConfiguration.id == 0) 1 else 0
                Constants.setSelectedServerType(serverType)

                // The selected configuration is registered and its id persisted before
                // confirmInitDomain and the storage client rebuild run. The screen finishes only
                // after all of these steps.
                DebugUtils.setSelectServer(mCurrentConfiguration)

                SpUtils.saveCacheString(GlobalApplication.getContext(), "sp_key_choosed_server", mCurrentConfiguration.id.toString() + "")
                confirmInitDomain()
                OssClientManager.init(OssClientManager.Builder(this@DebugUtilActivity).ossclient(Constants.ACCESS_KEY_ID, Constants.ACCESS_KEY_SECRET, Constants.ENDPOINT)
                        .bucketName(Constants.bucketName)
                        .bucketNameVideo(Constants.bucketName)
                        .build())
                finish()
            }
        }
    }

    private fun confirmInitDomain() {
        DebugUtils.init(mCurrentConfiguration)
    }

    /**
     * Fills all six fields from the given configuration. It is stored as a lambda property, but
     * findViewById runs only when the lambda is invoked, which happens after the layout is set.
     */
    val updateConfigurationView: (Configuration) -> Unit = {
        findViewById<EditText>(R.id.inputMainServer).setText(it.serverHostUrl)
        findViewById<EditText>(R.id.et_socket).setText(it.serverSocket)
        findViewById<EditText>(R.id.inputImageServer).setText(it.serverResourceUrlImg)
        findViewById<EditText>(R.id.inputH5Server).setText(it.serverResourceUrlH5)
        findViewById<EditText>(R.id.inputH5ServerShare).setText(it.severH5Special)
        findViewById<EditText>(R.id.inputSimpleH5Share).setText(it.simpleH5Share)
    }

    val updataView: (Configuration) -> Unit = { configuration: Configuration ->
        findViewById<EditText>(R.id.inputMainServer).setText(configuration.serverHostUrl)
        findViewById<EditText>(R.id.et_socket).setText(configuration.serverSocket)
        findViewById<EditText>(R.id.inputImageServer).setText(configuration.serverResourceUrlImg)
        findViewById<EditText>(R.id.inputH5Server).setText(configuration.serverResourceUrlH5)
        findViewById<EditText>(R.id.inputH5ServerShare).setText(configuration.severH5Special)
    }

    companion object {
        /**
         * Bundle key shared by startActivity, which writes the extra, and initView, which reads
         * it.
         */
        val EXTRA_CONFIGURATION = "configuration"

        @JvmStatic
        fun startActivity(context: Context, currentConfiguration: Configuration) {
            val bundle = Bundle()
            bundle.putParcelable(EXTRA_CONFIGURATION, currentConfiguration)
            val intent = Intent(context, DebugUtilActivity::class.java)
            intent.putExtras(bundle)
            // NEW_TASK lets callers pass a non-Activity context, such as the application context,
            // without the start failing.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

}
