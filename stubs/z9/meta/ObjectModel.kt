// Stand-in for the z9 daemon platform (not part of this project): casts a model object (this
// in-memory model has no lazy-loading proxies, so a plain cast).
package z9.meta

object ObjectModel {
    @JvmStatic
    fun proxySafeCast(o: Any?, clazz: Class<*>): Any? = clazz.cast(o)
}
