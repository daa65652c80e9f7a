/*
 * Shows at most one forced-update prompt at a time. needForcedUpdate fetches update info, marks it
 * forced with the given message, and hands it to showUpdateDialog. If the request fails, it uses a
 * bean built from the message alone. The dialog appears on the current FragmentActivity, and its
 * callback either starts a download, opens the app store, or exits the app when the update is
 * forced. The shared handling flag drops calls while a prompt is in progress. It is cleared when
 * there is no usable activity, when the state is saved, when a non-forced prompt is cancelled or
 * finished, when falling back to the store, or when the activity is destroyed.
 */
package com.talderia.core.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.AppManager
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.UpdataBean
import com.talderia.core.service.CommonRetrofit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

object ForcedUpdateHandler {
    private const val DIALOG_TAG = "forced_update_dialog"
    private val handling = AtomicBoolean(false)

    @JvmStatic
    fun needForcedUpdate(message: String?) {
        // Only the first of any concurrent calls gets past this line, and later ones return until
        // the flag is cleared again.
        if (!handling.compareAndSet(false, true)) return

        CommonRetrofit.create.getUpdataInfo()
            .compose(RxSchedulers.compose())
            .subscribe(
                { responseBean: UpdataBean ->
                    responseBean.apply {
                        // Whatever the server sends, the prompt is treated as forced and the
                        // caller's message replaces the release notes.
                        forceUpdate = 1
                        updateSwitch = 1
                        releaseNotes = message ?: ""
                    }
                    showUpdateDialog(responseBean)
                },
                {
                    showUpdateDialog(createFallbackBean(message))
                }
            )
    }

    private fun createFallbackBean(message: String?): UpdataBean {
        val bean = UpdataBean(
            forceUpdate = 1,
            updateSwitch = 0,
            releaseNotes = message ?: ""
        )
        return bean
    }

    private fun showUpdateDialog(bean: UpdataBean) {
        // Fragment transactions and view changes have to run on the main thread.
        ThreadUtils.runOnUiThread {
            val activity = AppManager.getAppManager().currentActivity() as? androidx.fragment.app.FragmentActivity
            // The flag is cleared on each early return, so a later call can try again.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                handling.set(false)
                return@runOnUiThread
            }

            val fm = activity.supportFragmentManager
            // A FragmentManager whose state is already saved rejects showNow, so this attempt is
            // dropped.
            if (fm.isStateSaved) {
                handling.set(false)
                return@runOnUiThread
            }

            // A dialog found by tag keeps the arguments it was created with, so only a new
            // instance gets this bean's release notes.
            var dialog = fm.findFragmentByTag(DIALOG_TAG) as? UpdateMsgDialogFragment
            if (dialog == null) {
                dialog = UpdateMsgDialogFragment()
                val args = Bundle()
                args.putString("msg", bean.releaseNotes)
                dialog.arguments = args
            }

            // The callback lives only in a field, so it is set again every time so that it refers
            // to the current bean and activity.
            dialog.setConfirm(object : UpdateMsgDialogFragment.UpdateMsgCallback {
                override fun confirm() {
                    startUpdate(activity, bean)
                }

                override fun cancel() {
                    if (bean.forceUpdate != 1) {
                        handling.set(false)
                    } else {
                        AppManager.getAppManager().AppExit(activity)
                    }
                }
            })

            // showNow adds the fragment at once, and a dialog that is already added is only shown
            // again through setMsg.
            if (!dialog.isAdded) {
                dialog.showNow(fm, DIALOG_TAG)
            } else {
                dialog.setMsg()
            }

            // An observer is added on every call. It clears the flag when the activity is
            // destroyed and then removes itself.
            activity.lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
                    if (event != Lifecycle.Event.ON_DESTROY) return
                    handling.set(false)
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }

    private fun startUpdate(activity: androidx.fragment.app.FragmentActivity, bean: UpdataBean) {
        val url = bean.downloadUrl.orEmpty()
        if (url.isNotBlank()) {
            val updateManager = UpdateManager(activity)
            // The finish callback given to showDownloadDialog either clears the flag or, for a
            // forced update, exits the app.
            updateManager.showDownloadDialog(url) {
                if (bean.forceUpdate != 1) {
                    handling.set(false)
                } else {
                    AppManager.getAppManager().AppExit(activity)
                }
            }
            return
        }

        // No download link: fall back to the app store
        handling.set(false)
        val packageName = activity.packageName
        // The market URI is tried first, then the web store page, and if neither can be opened a
        // toast is shown.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (ex: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                ToastUtils.showToast("请到应用市场搜索云e宝进行更新")
            }
        }
    }
}
