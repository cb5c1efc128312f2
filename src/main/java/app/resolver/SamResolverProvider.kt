/*
 * Keeps the given resolvers and, through the storage manager, builds a cache from ClassDescriptor
 * to SimpleType whose entries may hold null; both are stored in private fields.
 */
package app.resolver

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.storage.CacheWithNullableValues
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.types.SimpleType

class SamResolverProvider(storageManager: StorageManager, samWithReceiverResolvers: Iterable<*>) : SamWithReceiverResolver {
    private val samWithReceiverResolvers: Iterable<*>
    private val resolverCache: CacheWithNullableValues<ClassDescriptor, SimpleType>
    init {
        this.samWithReceiverResolvers = samWithReceiverResolvers
        resolverCache = storageManager.createCacheWithNullableValues()
    }
}
