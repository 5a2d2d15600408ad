package androidx.fragment.app

import androidx.activity.OnBackPressedCallback
import com.velroto.online.MainActivity

/**
 * The back key goes through the page navigator.
 */
class b0_2(private val activity: MainActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        activity.pageNavigator?.goBack()
    }
}
