// Stand-in for two opaque types of an outside library that app.resolver.SamResolverProvider names: a storage
// manager ([n_2]) that makes a cache ([b_2]). Nothing else of them is called.
package C5

class b_2

class n_2 {
    fun b() = b_2()
}
