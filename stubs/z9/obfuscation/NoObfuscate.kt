// Stand-in for the z9 daemon platform (not part of this project): marks names its build keeps.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION }

@Retention(AnnotationRetention.RUNTIME)
annotation class NoObfuscate(val reason: NoObfuscateReason)
