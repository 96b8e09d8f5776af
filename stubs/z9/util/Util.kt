// Stand-in for the z9 daemon platform (not part of this project): its small utilities.
package z9.util

import java.io.File
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.config.KeystoreConfig
import z9.om.evt.Evt

object UnobfuscatedLoggerFactory {
    @JvmStatic
    fun getLogger(clazz: Class<*>, packageName: String, className: String): Logger =
            LogManager.getLogger("$packageName.$className")
}

object NullSafe {
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isNullOrBlank(s: String?): Boolean = s.isNullOrBlank()
}

object Logging {
    @JvmStatic
    fun evtToString(evt: Evt): String =
            "Evt(unid=${evt.unid}, evtCode=${evt.evtCode}, evtSubCode=${evt.evtSubCode}, evtModifiers=${evt.evtModifiers}" +
                    ", externalId=${evt.externalId}, hwDateTime=${evt.hwDateTime}, evtDevRef=${evt.evtDevRef}" +
                    ", evtControllerRef=${evt.evtControllerRef}, evtAccountRef=${evt.evtAccountRef}, credUnid=${evt.cred?.unid})"
}

object KeystoreUtil {
    /** Makes a self-signed key pair in the keystore file (with the JDK's keytool) when the file is missing. */
    @JvmStatic
    fun generateKeystoreIfMissing(keystoreConfig: KeystoreConfig) {
        val keystore = keystoreConfig.keystore ?: throw Exception("no keystore")
        if (File(keystore).exists()) return
        val password = keystoreConfig.keystorePassword ?: throw Exception("no keystorePassword")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
                keytool, "-genkeypair", "-keystore", keystore, "-storepass", password, "-keypass", password,
                "-alias", "z9", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
        ).inheritIO().start()
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw Exception("keytool failed to make $keystore")
        }
    }
}
