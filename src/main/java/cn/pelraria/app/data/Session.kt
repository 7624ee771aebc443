/*
 * Holds the server base URL, the login token and member fields in SharedPreferences, and delegates
 * the token to SecureStore. baseUrl is resolved from storage on first read and then cached in a
 * volatile field. Manual sets flag the URL as custom. noteReachable saves it unflagged, so a saved
 * fallback address is moved back to the default on the next cold start. The token getter moves a
 * leftover plaintext token into encrypted storage.
 */
package cn.pelraria.app.data

import android.content.Context

/**
 * 会话与服务地址。token 经 Keystore 加密保存。
 *
 * 候选地址顺序：当前地址 → 主地址 → 回退地址(IP)。
 */
class Session(ctx: Context) {
    private val sp = ctx.getSharedPreferences("pelraria_app", Context.MODE_PRIVATE)
    private val secure = SecureStore(ctx)  // token：Keystore AES-GCM
    private val KEY_CUSTOM = "base_custom"
    private fun initial(): String {
        val saved = sp.getString("base_url", null)?.takeIf { it.isNotBlank() }?.let(::normalise)
            ?: return DEFAULT_BASE
        // 未标记为自定义的回退地址迁回默认地址；人工配置的自定义地址保留。
        val preserveCustom = sp.getBoolean(KEY_CUSTOM, false)
        return if (!preserveCustom && saved == FALLBACK_BASE) DEFAULT_BASE else saved
    }
    @Volatile
    private var current: String? = null
    var baseUrl: String
        get() = current ?: initial().also { current = it }
        set(v) {
            val normalised = normalise(v)
            // The custom flag lets initial() keep this address even when it equals FALLBACK_BASE.
            sp.edit().putString("base_url", normalised).putBoolean(KEY_CUSTOM, true).apply()
            current = normalised
        }
    /** 候选地址验证可达后固化为当前地址。 */
    fun noteReachable(base: String) {
        val normalised = normalise(base)
        sp.edit().putString("base_url", normalised).putBoolean(KEY_CUSTOM, false).apply()
        current = normalised
    }
    /** 请求候选链，保持顺序并去重。 */
    fun candidates(): List<String> =
        listOf(baseUrl, PRIMARY_BASE, FALLBACK_BASE).distinct()
    var token: String?
        get() {
            // 静默迁移：Keystore 为空时，一次性读取 SharedPreferences 中的明文存量，
            // 加密写入 SecureStore 并删除明文。已登录用户无需重新登录。
            val fromNew = secure.get("token")
            if (fromNew != null) return fromNew
            // A blank plaintext token counts as absent and is not migrated.
            val fromOld = sp.getString("token", null)?.takeIf { it.isNotBlank() }
            if (fromOld != null) {
                secure.put("token", fromOld)
                sp.edit().remove("token").apply()
                return fromOld
            }
            return null
        }
        set(v) {
            if (v.isNullOrBlank())  {
                secure.remove("token")
                // 登出/过期必须连明文残留一起清除，保证 Keystore 是唯一真相源。
                sp.edit().remove("token").apply()
            } else { secure.put("token", v) }
        }

    var memberName: String?
        get() = sp.getString("member_name", null)
        set(v) { sp.edit().putString("member_name", v).apply() }
    var memberId: String?
        get() = sp.getString("member_id", null)
        set(v) { sp.edit().putString("member_id", v).apply() }

    /** 去掉首尾空白与末尾斜杠；缺少协议头时补 http://，为空时用默认地址。 */
    private fun normalise(raw: String): String {
        val s = raw.trim().trimEnd('/')
        if (s.isEmpty()) return DEFAULT_BASE
        return when {
            s.startsWith("http://", ignoreCase = true)  -> s
            s.startsWith("https://", ignoreCase = true) -> s
            else -> "http://$s"
        }
    }

    // 保留上次登录用的手机号，方便常用账号快速登录（便捷，非凭证）
    var lastPhone: String
        get() = sp.getString("last_phone", "") ?: ""
        set(v) { sp.edit().putString("last_phone", v).apply() }

    /**
     * Reading token here can trigger the one-time plaintext migration.
     */
    val loggedIn: Boolean get() = !token.isNullOrBlank()
    fun clear() {
        // The base URL, the custom flag and lastPhone are kept.
        secure.remove("token")
        sp.edit().remove("token").remove("member_name").remove("member_id").apply()
    }

    /**
     * DEFAULT_BASE equals PRIMARY_BASE, so with a default baseUrl candidates() returns just two
     * entries: the primary address, then the fallback.
     */
    companion object {
        /** HTTPS 主地址。 */
        const val PRIMARY_BASE  = "https://api.example"
        /** 回退地址(IP)。 */
        const val FALLBACK_BASE = "http://203.0.113.10"
        /** 首启默认地址。 */
        const val DEFAULT_BASE = PRIMARY_BASE
    }
}
