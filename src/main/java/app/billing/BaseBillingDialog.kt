package app.billing

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.R
import base.BaseApplication

/** A dialog with a title bar whose message line tells the state of the billing. */
abstract class BaseBillingDialog : DialogFragment() {
    private var titleBar: View? = null

    val storeHolder: BaseApplication
        get() = requireActivity().application as BaseApplication

    fun setupTitleBar(view: View) {
        titleBar = view
    }

    /** Shows [messageResId] in the title bar; the dialogs pass no action (-1, null). */
    fun showMessage(
        messageResId: Int,
        actionResId: Int,
        action: View.OnClickListener?,
        secondActionResId: Int,
        secondAction: View.OnClickListener?
    ) {
        titleBar?.findViewById<TextView>(R.id.message)?.run {
            setText(messageResId)
            visibility = View.VISIBLE
        }
    }

    fun hideMessage() {
        titleBar?.findViewById<View>(R.id.message)?.visibility = View.GONE
    }

    fun showToast(resId: Int) {
        Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show()
    }

    fun showErrorToast(text: String) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
    }
}
