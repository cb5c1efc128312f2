package app.resolver

/** A resolver of SAM conversions with a receiver; [SamResolverProvider] holds them. */
interface SamWithReceiverResolver
