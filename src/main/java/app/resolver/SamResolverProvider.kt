package app.resolver

import C5.b_2
import C5.n_2

class SamResolverProvider(storageManager: n_2, samWithReceiverResolvers: Iterable<*>) : SamWithReceiverResolver {
    private val samWithReceiverResolvers: Iterable<*>
    private val resolverCache: b_2
    init {
        this.samWithReceiverResolvers = samWithReceiverResolvers
        resolverCache = storageManager.b()
    }
}
