package net.garnovan.android.batteryquicktile

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.billing.PurchaseDialog
import app.billing2.BillingManager
import base.BaseActivity
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val billing get() = BillingManager.getInstance()
    private val activity by lazy { Robolectric.buildActivity(BaseActivity::class.java).setup().get() }

    @Before
    fun start() = restartBilling()

    private fun openDialog(paidAppId: String? = null, paidAppText: String? = null) =
        PurchaseDialog.newInstance("Shop", R.array.product_ids, paidAppId, paidAppText).also {
            it.show(activity.supportFragmentManager, "purchase")
            activity.supportFragmentManager.executePendingTransactions()
        }

    private fun PurchaseDialog.message() = requireView().findViewById<TextView>(R.id.message)
    private fun PurchaseDialog.rows() =
        requireView().findViewById<ViewGroup>(R.id.purchase_history).let { rows -> List(rows.childCount) { rows.getChildAt(it) } }
    private fun View.title() = findViewById<TextView>(R.id.productTitle).text.toString()
    private fun View.price() = findViewById<Button>(R.id.productPrice)

    @Test
    fun theStartRestoresAndAcknowledgesEarlierPurchases() {
        assertFalse(billing.hasAnyPurchase())
        restartBilling(purchase("o1", "donation_medium"), purchase("o2", "donation_small", acknowledged = true))
        assertTrue(billing.hasPurchase("donation_medium"))
        assertTrue(billing.hasPurchase("donation_small"))
        assertFalse(billing.hasPurchase("donation_large"))
        assertTrue(billing.hasAnyPurchase())
        assertEquals(listOf("token-o1"), BillingClient.acknowledged)
    }

    @Test
    fun theDialogShowsLoadingThenARowAOneTimeProductByTitleWithOwnedOnesPurchased() {
        restartBilling(purchase("o1", "donation_small"))
        BillingClient.catalogue += listOf(
            product("donation_small", "Coffee", "0.99 €"),
            product("donation_large", "Book", "4.99 €"),
            product("donation_medium", "Cake", null),
        )
        val dialog = openDialog()
        assertEquals("Loading…", dialog.message().text)
        idleUntil { dialog.rows().isNotEmpty() }
        assertEquals(View.GONE, dialog.message().visibility)
        val (book, coffee) = dialog.rows()
        assertEquals(listOf("Book", "Coffee"), dialog.rows().map { it.title() })
        assertEquals("4.99 €", book.price().text)
        assertTrue(book.price().isEnabled)
        assertEquals("Purchased", coffee.price().text)
        assertFalse(coffee.price().isEnabled)
    }

    /** The price button of the one product for sale. */
    private fun bookPrice(): Button {
        BillingClient.catalogue += product("donation_large", "Book", "4.99 €")
        val dialog = openDialog()
        idleUntil { dialog.rows().isNotEmpty() }
        return dialog.rows().single().price()
    }

    @Test
    fun aPriceButtonBuysAndTheRowTurnsPurchased() {
        BillingClient.purchaseResponse = 0
        val price = bookPrice()
        price.performClick()
        idleUntil { price.text == "Purchased" }
        assertFalse(price.isEnabled)
        assertTrue(billing.hasPurchase("donation_large"))
        assertEquals(1, BillingClient.acknowledged.size)
    }

    @Test
    fun withoutProductsTheDialogSaysSo() {
        val dialog = openDialog()
        idleUntil { dialog.message().text == "No products available" }
        assertTrue(dialog.rows().isEmpty())
    }

    @Test
    fun aBillingErrorShowsTheErrorMessage() {
        restartBilling(setupResponse = 3)
        BillingClient.catalogue += product("donation_large", "Book", "4.99 €")
        val dialog = openDialog()
        idleUntil { dialog.message().text == "The products could not be loaded" }
        assertTrue(dialog.rows().isEmpty())
    }

    @Test
    fun aFailedLaunchShowsItsErrorAsAToast() {
        BillingClient.launchResponse = 7
        bookPrice().performClick()
        assertEquals("The product is already owned", ShadowToast.getTextOfLatestToast())
        assertFalse(billing.hasAnyPurchase())
    }

    @Test
    fun thePaidAppButtonOpensItsStorePageAndTheToolbarClosesTheDialog() {
        val dialog = openDialog("com.example.pro", "Get Pro")
        val upgrade = dialog.requireView().findViewById<Button>(R.id.upgrade_pro_button)
        assertEquals("Get Pro", upgrade.text)
        upgrade.performClick()
        assertEquals(Uri.parse("market://details?id=com.example.pro"), shadowOf(activity).nextStartedActivity.data)

        val toolbar = dialog.requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idleUntil { !dialog.isAdded }
    }

    @Test
    fun everyResponseCodeHasItsMessage() {
        val messages = mapOf(
            -3 to "The billing service timed out", -2 to "Purchases are not supported",
            -1 to "The billing service is disconnected", 1 to "The purchase was cancelled",
            2 to "The billing service is unavailable", 3 to "Billing is unavailable", 4 to "The product is unavailable",
            7 to "The product is already owned", 8 to "The product is not owned", 12 to "Network error", 6 to "Billing error",
        )
        messages.forEach { (code, message) ->
            BillingClient.launchResponse = code
            var told = ""
            billing.launchPurchaseFlow(activity, product("donation_small", "Coffee", "0.99 €"), null, {}, { told = it })
            assertEquals(message, told)
        }
    }

    @Test
    fun purchaseUpdatesAddNewOnesKeepKnownOnesAndDropPendingOnes() {
        restartBilling(purchase("o1", "donation_small"))
        fun reload(vararg owned: com.android.billingclient.api.Purchase): List<String> {
            BillingClient.owned.clear()
            BillingClient.owned += owned
            billing.loadIabPurchases()
            idleUntil { billingState() == BillingManager.State.QUERIED }
            return billing.getPurchasesLiveData().value!!.getValue("donation_small").purchases.map { it.getOrderId() }
        }
        assertEquals(listOf("o1", "o2"), reload(purchase("o1", "donation_small"), purchase("o2", "donation_small")))
        assertEquals(listOf("o2"), reload(purchase("o1", "donation_small", state = 2)))
        assertTrue(billing.hasPurchase("donation_small"))
        assertEquals(listOf<String>(), reload(purchase("o2", "donation_small", state = 0)))
        assertFalse(billing.hasPurchase("donation_small"))
    }
}
