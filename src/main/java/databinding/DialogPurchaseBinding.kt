package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import net.garnovan.android.batteryquicktile.R

/** The views of layout/dialog_purchase. */
class DialogPurchaseBinding private constructor(val root: View) {
    val appBar = AppBarPurchaseBinding(root.findViewById(R.id.app_bar))
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val productsScroll: View = root.findViewById(R.id.products_scroll)
    val purchaseHistory: LinearLayout = root.findViewById(R.id.purchase_history)
    val upgradeProPromotion: View = root.findViewById(R.id.upgrade_pro_promotion)
    val upgradeProButton: Button = root.findViewById(R.id.upgrade_pro_button)
    val rewardPromotion: View = root.findViewById(R.id.reward_promotion)
    val rewardButton: Button = root.findViewById(R.id.reward_button)
    val progressBar: View = root.findViewById(R.id.progress_bar)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogPurchaseBinding(inflater.inflate(R.layout.dialog_purchase, parent, attachToParent))
    }
}

/** The views of layout/app_bar_purchase: the title bar with its message line. */
class AppBarPurchaseBinding(val root: View)
