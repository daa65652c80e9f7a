/*
 * Maps a loading flag to the fragment's loading dialog: true shows it and false hides it.
 */
package com.talderia.simple_order.order

/**
 * Loading 开关
 */
internal class LoadingDialogToggle(private val fragment: SimpleDistributionListFragment) :
    (Boolean) -> Unit {
    override fun invoke(isLoading: Boolean) {
        if (isLoading) {
            fragment.showLoadingDialog()
        } else {
            fragment.hideLoadingDialog()
        }
    }
}
