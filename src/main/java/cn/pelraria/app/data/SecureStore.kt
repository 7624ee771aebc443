/*
 * Encrypts string values with an AES-256 GCM key kept in the Android keystore and saves them as
 * Base64 in a private SharedPreferences file. Both put and get obtain the key through key(), which
 * creates it on first use, so neither call has to come first. A stored value is one version byte,
 * then the IV, then the ciphertext. get returns null instead of throwing when an entry is missing,
 * has another version or cannot be decrypted.
 */
package cn.pelraria.app.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 安全存储：会话 token 用 Android Keystore 主密钥加密后存于 SharedPreferences。
 * 主密钥存于 AndroidKeyStore，密文 = base64(版本号 + iv + ciphertext)。
 */
class SecureStore(private val ctx: Context) {

    private val sp = ctx.getSharedPreferences("pelraria_secure", Context.MODE_PRIVATE)

    private fun key(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The safe cast gives null when the alias is absent or holds a non-secret entry, and then
        // a new key is generated under the same alias.
        val existing = ks.getEntry("pelraria_token_key", null) as? KeyStore.SecretKeyEntry
        existing?.secretKey?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            "pelraria_token_key",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }.generateKey()
    }

    fun put(key: String, value: String) {
        // No IV is passed, so the cipher chooses one, and it is read back from c.iv for storage.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key())
        val iv = c.iv
        val ct = c.doFinal(value.toByteArray(Charsets.UTF_8))
        // For example, a 12-byte IV and 21 bytes of ciphertext pack into 1 + 12 + 21 = 34 bytes.
        val packed = ByteArray(1 + iv.size + ct.size)
        packed[0] = 1                       // version 1
        System.arraycopy(iv, 0, packed, 1, iv.size)
        System.arraycopy(ct, 0, packed, 1 + iv.size, ct.size)
        sp.edit().putString(key, Base64.encodeToString(packed, Base64.NO_WRAP)).apply()
    }

    fun get(key: String): String? {
        val raw = sp.getString(key, null) ?: return null
        return try {
            val packed = Base64.decode(raw, Base64.NO_WRAP)
            if (packed.isEmpty() || packed[0] != 1.toByte()) return null  // 版本不匹配按未登录
            // The IV is always read as bytes 1 to 12. Input shorter than 13 bytes makes
            // copyOfRange throw, and the catch turns that into null.
            val iv = packed.copyOfRange(1, 13)
            val ct = packed.copyOfRange(13, packed.size)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // A tampered value or a regenerated key makes doFinal fail the 128-bit tag check, so
            // the catch returns null.
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            c.doFinal(ct).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            null   // 解密失败视为未登录/已重置
        }
    }

    fun remove(key: String) { sp.edit().remove(key).apply() }

    fun clear() { sp.edit().clear().apply() }
}
