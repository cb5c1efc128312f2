package ads.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Runs ad network [ads.adapter.AdAdapter] implementations as a single ordered fallback chain.
 *
 * Providers are obtained from [createProviders], reordered according to [priorityList]
 * (network names in desired order) and filtered by [excludedList].
 * Each call to [showAd], [loadAd], [preloadAd], or [showRewarded] walks the ordered list with
 * successive handlers until the listener reports success or providers are exhausted.
 *
 * @property priorityList Optional comma-separated network names; matching providers are moved to the front.
 * @property excludedList Optional comma-separated network names; matching providers are omitted.
 */
abstract class AdWaterfall {
    /** Subclasses supply the per-instance list of [ads.adapter.AdAdapter] networks for this waterfall. */
    abstract fun createProviders(): List<AdAdapter>

    var priorityList: String? = null
        private set
    var excludedList: String? = null
        private set

    /**
     * Built once on first use, so later changes to priorityList or excludedList do not reorder or
     * filter it again.
     */
    private val orderedProviders: ArrayList<AdAdapter> by lazy {
        val networks = ArrayList<AdAdapter>()
        val providers = ArrayList(createProviders())

        // Walked in reverse so that moving each match to the front keeps the listed order
        priorityList
            ?.split(",")
            ?.reversed()
            ?.map { it.trim() }
            ?.forEach { item ->
                providers
                    .find { it.getNetworkName() == item }
                    ?.let {
                        // Only the first provider with a matching networkName is moved, and
                        // unknown names are skipped. Example: providers A,B,C with priorityList
                        // "C, A" are walked as A then C, giving A,B,C and then C,A,B.
                        providers.remove(it)
                        providers.add(0, it)
                    }
            }

        // Exclusion runs after prioritising, so a name in both lists is still dropped. Each listed
        // name removes only the first provider with that name.
        excludedList?.split(",")
            ?.reversed()
            ?.map { it.trim() }
            ?.forEach { item ->
                providers
                    .find { it.getNetworkName() == item }
                    ?.let { providers.remove(it) }
            }

        networks.addAll(providers)
        networks
    }

    private var loading = false

    /**
     * Finds the next provider in [orderedProviders] after [current] in list order.
     *
     * Walks the ordered list with an index and, when the walk encounters [current],
     * checks whether a subsequent element exists using the successor index (current index + 1).
     * Returns the successor when present; otherwise returns null (end-of-chain or unknown [current]).
     */
    private fun findNextProvider(current: AdAdapter?): AdAdapter? =
        orderedProviders.withIndex().firstNotNullOfOrNull {
            // Matches the first element equal to current. A null current, an unknown adapter or
            // the last element yields null, which ends the chain.
            if (current == it.value && (it.index + 1) < orderedProviders.size)
                orderedProviders[it.index + 1]
            else null
        }

    /**
     * Callback wired to [AdAdapter.showRewarded]: if the attempt failed, moves to the next provider
     * and retries [AdAdapter.showRewarded] with the same placement [data], reward dispatch [onRewarded],
     * and [onResult]. Stops when a provider succeeds; reports failure to [onResult] when none remain.
     */
    private class RewardResultHandler(
        private var current: AdAdapter?,
        private val waterfall: AdWaterfall,
        private val activity: Activity,
        private val data: Any?,
        private val onRewarded: (AdRewardedItem) -> Unit,
        private val onResult: (Boolean) -> Unit
    ) : (Boolean) -> Unit {
        override fun invoke(success: Boolean) {
            if (!success) {
                // current is a var so this one handler instance tracks the position as it is
                // handed from provider to provider.
                current = waterfall.findNextProvider(current)
                if (current != null)
                    // Passing this rather than a new handler lets the next failure continue from
                    // the provider just tried.
                    current!!.showRewarded(activity, data, onRewarded, this)
                else
                    RewardFailureNotifier(onResult).invoke()
            } else
                onResult.invoke(true)
        }

        /** Final callback when no provider produced a successful result. */
        private class RewardFailureNotifier(private val callback: (Boolean) -> Unit) : () -> Unit {
            override fun invoke() {
                callback(false)
            }
        }
    }

    /**
     * Wires showRewarded: the listener on success reports via [onResult]; otherwise this handler
     * advances to the next provider and tries again.
     */
    fun showRewarded(
        activity: Activity,
        data: Any?,
        onRewarded: (AdRewardedItem) -> Unit,
        onResult: (Boolean) -> Unit
    ) {
        // With no providers no adapter is called and onResult is not invoked.
        val current = orderedProviders.firstOrNull()
        val nextHandler = RewardResultHandler(current, this, activity, data, onRewarded, onResult)
        current?.showRewarded(activity, data, onRewarded, nextHandler)
    }

    /**
     * After [AdAdapter.loadRewarded] reports failure for a provider, advances to the next provider and
     * retries [AdAdapter.loadRewarded] with this handler.
     * When providers are exhausted, invokes [onLoaded] with a failed preload result.
     */
    private class LoadCallbackHandler(
        private var current: AdAdapter?,
        private val waterfall: AdWaterfall,
        private val activity: Activity,
        private val onLoaded: (Boolean, Any?) -> Unit
    ) : (Boolean, Any?) -> Unit {
        override fun invoke(success: Boolean, data: Any?) {
            if (!success) {
                // On success the data from the successful provider is passed on, while exhausted
                // providers give (false, null).
                current = waterfall.findNextProvider(current)
                if (current != null)
                    current!!.loadRewarded(activity, this)
                else
                    LoadFailureNotifier(onLoaded).invoke()
            } else
                onLoaded(true, data)
        }

        /** Completion when every provider’s preload attempt failed. */
        private class LoadFailureNotifier(private val callback: (Boolean, Any?) -> Unit) : () -> Unit {
            override fun invoke() = callback(false, null)
        }
    }

    /**
     * Walks the ordered providers for [preloadAd]: the listener on success invokes [onLoaded] with
     * (true, data); otherwise this handler advances to the next provider and tries again.
     */
    fun preloadAd(activity: Activity, onLoaded: (Boolean, Any?) -> Unit) {
        val current = orderedProviders.firstOrNull()
        val nextHandler = LoadCallbackHandler(current, this, activity, onLoaded)
        // Unlike showRewarded, an empty provider list reports (false, null) straight away through
        // LoadFailureHandler.
        current
            ?.loadRewarded(activity, nextHandler)
            ?: LoadFailureHandler(onLoaded).invoke()
    }

    /**
     * Used by [preloadAd] when there is no provider at all:
     * invokes [callback] with `(false, null)`.
     */
    private class LoadFailureHandler(private val callback: (Boolean, Any?) -> Unit) :
        () -> Unit {
        override fun invoke() = callback(false, null)
    }

    /**
     * Calls [AdAdapter.destroyBanner] with [adContainer] on every provider.
     */
    fun attachContainer(adContainer: ViewGroup?) {
        // Destroys any banner each provider holds for this container, so all networks release it
        // and not just the one that loaded.
        orderedProviders.forEach{ net -> net.destroyBanner(adContainer)}
    }

    /**
     * When a load fails, moves to the next provider and retries [AdAdapter.loadBanner]
     * with the same container and callbacks. Stops when no further providers remain.
     */
    private class LoadResultHandler(
        private var current: AdAdapter?,
        private val waterfall: AdWaterfall,
        private val activity: Activity,
        private val adContainer: ViewGroup?,
        private val canShowAds: () -> Boolean
    ) : (Boolean) -> Unit {

        /**
         * When every provider fails the chain stops with no callback to the caller, and the next
         * [loadAd] starts a new load.
         */
        override fun invoke(success: Boolean) {
            if (!success) {
                current = waterfall.findNextProvider(current)
                if (current != null)
                    current!!.loadBanner(activity, adContainer, canShowAds, this)
                else
                    waterfall.loading = false
            }
        }
    }

    /**
     * Does nothing unless [canShowAds] passes. If a load was already started and [forceRefresh] is not set,
     * only makes [adContainer] visible. Otherwise loads [AdAdapter.loadBanner] on the first provider in
     * [orderedProviders] and wires a [LoadResultHandler].
     */
    fun loadAd(
        activity: Activity,
        adContainer: ViewGroup?,
        canShowAds: () -> Boolean,
        forceRefresh: Boolean = false
    ) {
        // The check runs before loading is set, so a refused call does not mark a load as started.
        if (!canShowAds()) return
        // Once a load has started, later calls only re-show the container unless forceRefresh is
        // set. loading goes back to false once every provider has failed.
        if (loading && !forceRefresh) {
            // A null container is skipped through the safe call.
            adContainer?.visibility = View.VISIBLE
            return
        }
        loading = true
        val current = orderedProviders.firstOrNull()
        val nextHandler = LoadResultHandler(current, this, activity, adContainer, canShowAds)
        current?.loadBanner(activity, adContainer, canShowAds, nextHandler)
    }

    /**
     * Retry continuation for [showAd]: [AdAdapter.initialize] invokes it with a success boolean;
     * on failure advances to the next provider and repeats initialization with the same [activity].
     */
    private class ShowResultHandler(
        private var current: AdAdapter?,
        private val waterfall: AdWaterfall,
        private val activity: Activity
    ) : (Boolean) -> Unit {
        override fun invoke(success: Boolean) {
            if (!success) {
                current = waterfall.findNextProvider(current)
                if (current != null)
                    // Failure moves on by initialising the next provider, and running out of
                    // providers ends silently.
                    current!!.initialize(activity, this)
            }
        }
    }

    /**
     * Starts the waterfall at the first provider in [orderedProviders] (if any) and attaches
     * [ShowResultHandler] so subsequent providers are tried when each result fails.
     */
    fun showAd(activity: Activity) {
        val current = orderedProviders.firstOrNull()
        val nextHandler = ShowResultHandler(current, this, activity)
        current?.initialize(activity, nextHandler)
    }

}
