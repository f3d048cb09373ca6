package am.appwise.reportingtool.view.fragment

import android.app.Activity
import android.app.Fragment

/**
 * Base of the library's fragments; subclasses narrow baseActivity to their host's type.
 */
abstract class BaseFragment : Fragment() {
    open val baseActivity: Activity
        get() = activity
}
