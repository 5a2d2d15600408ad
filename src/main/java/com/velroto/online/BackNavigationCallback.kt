package com.velroto.online

import androidx.activity.OnBackPressedCallback

/**
 * The back key goes through the page navigator.
 */
class BackNavigationCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        activity.pageNavigator?.goBack()
    }
}
