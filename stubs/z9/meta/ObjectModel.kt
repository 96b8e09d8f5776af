// Stand-in for the z9 daemon platform (not part of this project): casts a model object (this
// in-memory model has no lazy-loading proxies, so a plain cast).
package z9.meta

object ObjectModel {
    @JvmStatic
    fun <T> proxySafeCast(o: Any?, clazz: Class<T>): T = clazz.cast(o)
}
