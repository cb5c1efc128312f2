/*
 * Shows a dialog that offers in-app one-time products, an optional link to a paid app, and an
 * optional rewarded video ad. onCreateView reads the title, SKU array resource and flags from the
 * arguments, then setupViews sets up the toolbar and promotions and starts the product query
 * through BillingManager. Query results are sorted and inflated as rows into purchaseHistory, and
 * each row is tagged with its ProductDetails. A purchases LiveData observer later rewrites each
 * row's button as either its price or "purchased". The ad loader and callbacks live only in fields
 * set by createWithArgs, while the plain values travel in the arguments Bundle.
 */
package app.billing

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.ProductDetails
import java.text.SimpleDateFormat
import base.BaseActivity
import app.R
import ads.adapter.AdRewardedItem
import ads.adapter.AdWaterfall
import databinding.DialogPurchaseBinding
import app.billing2.BillingManager
import util.LocaleUtils

class PurchaseDialog : BaseBillingDialog() {
    private var _binding: DialogPurchaseBinding? = null
    private lateinit var title: String
    private var layoutInflater: LayoutInflater? = null  // 事先创建好
    private var container: ViewGroup? = null
    private var adLoader: AdWaterfall? = null
    /**
     * Holds the ad from the most recent preload, which may be null if loading failed. It is
     * cleared once shown, so each loaded ad is shown at most once.
     */
    private var rewardedAd: Any? = null
    private var dateFormat: SimpleDateFormat? = null
    private lateinit var skuList: List<String>
    /**
     * Returned by queryProductDetails. It stays null when the SKU list is empty, because
     * observeSkus is then never called.
     */
    private var stopSignal: MutableLiveData<Boolean>? = null
    private var hasRewardedAd: Boolean = false
    private var onRewarded: (AdRewardedItem?) -> Unit = {}
    private var onDismissed: () -> Unit = {}

    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = DialogPurchaseBinding.inflate(inflater, container, false)
        // The inflater is taken from the dialog's context rather than the one passed in. It is
        // used later by showProducts to build the rows.
        layoutInflater = LayoutInflater.from(requireContext())
        // This shadows the parameter. Product rows go into the purchaseHistory view, not the
        // fragment's parent.
        this.container = binding.purchaseHistory
        title = requireArguments().getString(KEY_TITLE) ?: ""
        hasRewardedAd = requireArguments().getBoolean(KEY_HAS_REWARDED_AD, false)
        val skuArrayResId = requireArguments().getInt(KEY_SKU_ARRAY_RES_ID)
        // getInt returns 0 for a missing key, so only an explicit -1 gives an empty list. An empty
        // list hides the product scroll in setupViews.
        skuList = if (skuArrayResId != -1) resources.getStringArray(skuArrayResId).toList() else listOf()

        dateFormat = SimpleDateFormat("MMM dd, yyyy", LocaleUtils.getLocale(resources.configuration))

        setupViews()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Posts true to the query's signal. The ?. skips this when no query was started.
        stopSignal?.value = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base dismissal. newInstance supplies a no-op here.
        onDismissed()
    }

    private fun setupViews() {
        setupTitleBar(binding.appBar.root)
        val toolbar = binding.toolbar
        toolbar.setTitle(title)
        toolbar.setNavigationOnClickListener(::onCloseClicked)

        val paidAppId = requireArguments().getString(KEY_PAID_APP_ID, null)
        // The upgrade promotion appears only when a paid app id was passed and the host is a
        // BaseActivity. Otherwise it keeps its layout visibility.
        if (paidAppId != null && requireActivity() is BaseActivity) {
            binding.upgradeProPromotion.visibility = View.VISIBLE
            val paidAppText = requireArguments().getString(KEY_PAID_APP_TEXT, null)
            if (paidAppText != null) {
                binding.upgradeProButton.text = paidAppText
            }
            binding.upgradeProButton.setOnClickListener { onPaidAppClicked(paidAppId, it) }
        }
        // Both conditions are checked. adLoader is kept in a field, not the Bundle, so a recreated
        // instance has adLoader null even when the stored flag is true.
        if (hasRewardedAd && adLoader != null) {
            binding.rewardPromotion.visibility = View.VISIBLE
            binding.rewardButton.setOnClickListener(::onRewardClicked)

            preloadRewardedAd()      // 打开后自动预先请求一个激励视频
        } else {
            binding.rewardPromotion.visibility = View.GONE
        }


        if (skuList.size != 0) {
            observeSkus()
        } else {
            binding.productsScroll.visibility = View.GONE
        }
    }

    private fun onCloseClicked(v: View) {
        dismiss()
    }

    private fun onPaidAppClicked(paidAppId: String, v: View) {
        storeHolder.getStore().openAppPage(requireActivity(), paidAppId)
    }

    private fun onRewardClicked(v: View) {
        if (rewardedAd != null) {
            // The first callback receives the reward and the second reports whether the ad was
            // shown. A failed show only produces a toast.
            adLoader?.showRewarded(requireActivity(), rewardedAd, { reward ->
                reward?.let {
                    val amount = it.getAmount()
                    if (amount > 0) {
                        // The reward amount is treated as days and converted to milliseconds. For
                        // example, an amount of 2 gives 2*24*3600*1000 = 172,800,000 ms.
                        // onRewarded is called afterwards even when the reward is null.
                        BillingManager.getInstance().extendReward(amount * 24 * 3600 * 1000L)
                    }
                }
                onRewarded(reward)
            }, { isShown ->
                if (!isShown) {
                    showToast(R.string.reward_failed)
                }
            })
            // The ad is cleared at once, so the next tap preloads a fresh one.
            rewardedAd = null
        } else {
            // With no ad loaded yet, this preloads and then re-clicks the button on success, which
            // re-enters this method with rewardedAd set and shows the ad. If loading fails there
            // is no re-click, and the button reads "not available".
            preloadRewardedAd { v.performClick() }
        }
    }

    private fun preloadRewardedAd(onPreloaded: () -> Unit = {}) {
        binding.progressBar.visibility = View.VISIBLE
        binding.rewardButton.isEnabled = false
        binding.rewardButton.text = getString(R.string.loading)
        // While loading, the button is disabled and shows a progress bar. The callback re-enables
        // it whether or not loading succeeded.
        adLoader?.preloadAd(requireActivity()) { isLoaded, ad ->
            try {
                // The ad is stored even on failure, in which case it may be null and the next tap
                // preloads again.
                rewardedAd = ad

                binding.progressBar.visibility = View.GONE
                binding.rewardButton.isEnabled = true
                if (isLoaded) {
                    binding.rewardButton.text = getString(R.string.watch_ad)
                    onPreloaded()
                } else {
                    binding.rewardButton.text = getString(R.string.ad_not_available)
                }
            } catch (e: Exception) {
                Log.d("Purchase", "Exception when calling loadRewardedVideoAd.onLoaded()")
            }
        }
    }

    private fun showError(message: String?) {
        hideMessage()
        // Shows one fixed error string regardless of the message passed in.
        showMessage(R.string.error_loading_products, -1, null, -1, null)
    }

    private fun showProducts(productDetailsList: List<ProductDetails>) {
        hideMessage()

        Log.d("Purchase", "product num: ${productDetailsList.size}")
        // Sorting uses String.compareTo, which is case-sensitive. For example, "Remove ads" sorts
        // before "coins" because 'R' (82) is less than 'c' (99).
        productDetailsList.sortedWith { a, b -> a.title.compareTo(b.title) }.let {
            if (it.isNotEmpty()) {
                for (productDetails : ProductDetails in it) {
                    Log.d("Purchase", "product: $productDetails")
                    // Only products with a one-time offer get a row. If every product lacks one,
                    // no rows and no "no products" message appear.
                    productDetails.oneTimePurchaseOfferDetails?.let {
                        val sku: String = productDetails.productId
                        val title: String = productDetails.title
                        val description: String = productDetails.description
                        var priceOrOwned: String = it.formattedPrice

                        val item = layoutInflater!!.inflate(R.layout.item_product, container, false)
                        // The tag lets refreshItemViews find the product id of each row later.
                        item.tag = productDetails

                        Log.d("Purchase", "sku: $sku, p: $priceOrOwned, t: $title")

                        item.findViewById<TextView>(R.id.productTitle).text = title
                        item.findViewById<TextView>(R.id.productDescription).text = description
                        val queryItemButton = item.findViewById<Button>(R.id.productPrice)

                        // Ownership is checked when the row is built. Owned rows get a disabled
                        // button with no useful action.
                        val owned = BillingManager.getInstance().hasPurchase(sku)
                        Log.d("Purchase", "+++ Add view, owned=$owned, id=$sku")
                        if (owned) {
                            priceOrOwned = getString(R.string.purchased)
                            queryItemButton.isEnabled = false
                        }

                        queryItemButton.text = priceOrOwned
                        queryItemButton.setOnClickListener {
                            launchPurchase(productDetails)
                        }

                        container!!.addView(item)
                    }
                }
            }
            else {
                // This message is shown only when the query returned an empty list.
                showMessage(R.string.no_products, -1, null, -1, null)
            }
        }
    }

    private fun launchPurchase(productDetails: ProductDetails) {
        // The success callback is empty, so row state changes only through the purchases LiveData
        // observer.
        BillingManager.getInstance().launchPurchaseFlow(requireActivity(), productDetails, offerToken = null, {
        }, { errorMessage ->
            showErrorToast(errorMessage)
        })
    }

    private fun observeSkus() {
        showMessage(R.string.loading, -1, null, -1, null)

        val billingManager = BillingManager.getInstance()

        // Results and errors arrive through these callbacks. The returned signal is kept so
        // onDestroyView can post to it.
        stopSignal = billingManager.queryProductDetails(skuList, { productDetailsList ->
            showProducts(productDetailsList)
        }, { errorMessage ->
            showError(errorMessage)
        })

        // The observer is tied to viewLifecycleOwner, so it stops with the view. Every change to
        // purchases re-checks each row.
        BillingManager.getInstance().getPurchasesLiveData()
            .observe(viewLifecycleOwner) { subscriptionsMap ->
                refreshItemViews(subscriptionsMap)
            }
    }

    /**
     * The map is used only for its size in the log. Ownership comes from
     * BillingManager.hasPurchase for each row.
     */
    private fun refreshItemViews(subscriptionsMap: Map<*, *>) {
        Log.d("Purchase", "+++ Update item view, size=" + subscriptionsMap.size)
        // Rows without a productPrice button or without a ProductDetails tag are skipped.
        for (i in 0 until (container?.childCount ?: 0)) {
            container?.getChildAt(i)?.let { item ->
                val priceOrOwned = item.findViewById<Button>(R.id.productPrice)
                if (priceOrOwned != null) {
                    val productDetails = item.tag as ProductDetails?
                    productDetails?.let {
                        val sku = productDetails.productId
                        val owned = BillingManager.getInstance().hasPurchase(sku)
                        Log.d("Purchase", "+++ Update item view, owned=$owned")
                        if (owned) {
                            priceOrOwned.text = getString(R.string.purchased)
                            priceOrOwned.isEnabled = false
                        } else {
                            // The price falls back to an empty string when the product has no
                            // one-time offer. The click listener is re-attached so the row can
                            // start a purchase again.
                            val price = it.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                            priceOrOwned.text = price
                            priceOrOwned.setOnClickListener { launchPurchase(productDetails) }
                        }
                    } ?: run {
                        Log.d("Purchase", "Item in this view is null: View at #$i")
                    }
                }
            }
        }
    }

    companion object Factory {
        const val KEY_TITLE = "Key.Title"
        const val KEY_PAID_APP_ID = "Key.PaidAppId"
        const val KEY_PAID_APP_TEXT = "Key.PaidAppText"
        const val KEY_SKU_ARRAY_RES_ID = "Key.SkuArrayResId"
        const val KEY_HAS_REWARDED_AD = "Key.HasRewardedAd"

        /**
         * Convenience builder that passes a no-op onDismissed.
         */
        fun newInstance(
            title: String?,
            skuArrayResId: Int,
            paidAppId: String? = null,
            paidAppText: String? = null,
            hasRewardedAd: Boolean = false,
            adLoader: AdWaterfall? = null,
            onRewarded: (AdRewardedItem?) -> Unit = {}
        ): PurchaseDialog {
            return createWithArgs(title, skuArrayResId, paidAppId, paidAppText, hasRewardedAd, adLoader, onRewarded) {}
        }

        fun createWithArgs(
            title: String?,
            skuArrayResId: Int,
            paidAppId: String?,
            paidAppText: String?,
            hasRewardedAd: Boolean,
            adLoader: AdWaterfall?,
            onRewarded: (AdRewardedItem?) -> Unit,
            onDismissed: () -> Unit
        ): PurchaseDialog {
            return PurchaseDialog().apply {
                val args = Bundle()
                args.putString(KEY_TITLE, title)
                args.putInt(KEY_SKU_ARRAY_RES_ID, skuArrayResId)
                // The stored flag is true only when an ad loader was given as well. For example,
                // hasRewardedAd=true with adLoader=null stores false.
                args.putBoolean(KEY_HAS_REWARDED_AD, hasRewardedAd && adLoader != null)
                args.putString(KEY_PAID_APP_ID, paidAppId)
                args.putString(KEY_PAID_APP_TEXT, paidAppText)
                // Unlike the arguments, these three fields are not in the Bundle. They are lost if
                // the system recreates the dialog, which then falls back to their no-op or null
                // defaults.
                this.adLoader = adLoader
                this.onRewarded = onRewarded
                this.onDismissed = onDismissed
                arguments = args
            }
        }
    }
}
