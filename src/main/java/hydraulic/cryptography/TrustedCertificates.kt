package hydraulic.cryptography

import java.lang.ref.SoftReference
import java.nio.file.Path
import java.security.KeyStore
import kotlin.io.path.inputStream

object TrustedCertificates {
    private var systemKeyStoreRef: SoftReference<KeyStore>? = null

    @JvmStatic
    @Synchronized
    fun get(): KeyStore {
        // The store is held softly. It is reloaded after the GC clears it, and @Synchronized keeps
        // concurrent callers from loading it twice.
        systemKeyStoreRef?.get()?.let { return it }
        // Windows-ROOT only exists on Windows. Elsewhere getInstance throws, and the JDK's bundled
        // store is used instead.
        val keystore = try {
            // On Windows, use the Windows-ROOT keystore.
            KeyStore.getInstance("Windows-ROOT").apply { load(null, null) }
        } catch (e: Exception) {
            // Otherwise use the CA store included with the JDK.
            includedCAs()
        }
        // Soft reference so the GC can collect it
        systemKeyStoreRef = SoftReference(keystore)
        return keystore
    }

    fun includedCAs(): KeyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        // This fails if java.home is unset, because the store is read from under the JDK home.
        val home = System.getProperty("java.home")?.let { Path.of(it) } ?: error("java.home not set")
        val cacertsPath = home.resolve("lib").resolve("security").resolve("cacerts")
        cacertsPath.inputStream().buffered().use {
            load(it, "changeit".toCharArray())
        }
    }
}
