/*
 * Keeps one user's sign-in state: the access token lives in SecureStore, while the active role,
 * organization, label, display name and tenant live in a private SharedPreferences file. login and
 * register post credentials, save the returned access_token and reset the active identity to
 * MEMBER with no organization. switchIdentity posts the chosen role and organization, saves the
 * new token it gets back, and then records that identity locally. fetchIdentities lists the roles
 * and stores that can be picked. The ApiClient gets a lambda that reads the stored token instead
 * of a fixed value.
 */
package cn.pelraria.app.data

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * 统一认证会话：走单一入口 /auth/unified-login，令牌存于 [SecureStore]；
 * 通过"换票"（/auth/select-identity）切换身份。
 */
class UnifiedSession(val ctx: Context) {

    private val secure = SecureStore(ctx)
    private val sp = ctx.getSharedPreferences("pelraria_unified", Context.MODE_PRIVATE)
    /**
     * The lambda reads the secure store each time it is invoked, so it reflects token changes made
     * after construction.
     */
    private val api = ApiClient(Session(ctx)) { secure.get(K_TOKEN) }

    var token: String?
        get() = secure.get(K_TOKEN)
        set(v) {
            // A null or blank value deletes the stored token instead of saving an empty one, which
            // keeps loggedIn false.
            if (!v.isNullOrBlank()) secure.put(K_TOKEN, v) else secure.remove(K_TOKEN)
        }

    /** 当前激活角色（持久化），默认 MEMBER。 */
    var activeRole: String
        get() = sp.getString(K_ROLE, "MEMBER") ?: "MEMBER"
        set(v) = sp.edit().putString(K_ROLE, v).apply()

    /**
     * Writing null through putString removes the key, so the getter then returns null.
     */
    var activeOrgId: String?
        get() = sp.getString(K_ORG_ID, null)
        set(v) = sp.edit().putString(K_ORG_ID, v).apply()

    var activeOrgName: String?
        get() = sp.getString(K_ORG_NAME, null)
        set(v) = sp.edit().putString(K_ORG_NAME, v).apply()

    /**
     * Falls back to the raw activeRole string when no label has been saved.
     */
    var activeRoleLabel: String
        get() = sp.getString(K_ROLE_LABEL, activeRole) ?: activeRole
        set(v) = sp.edit().putString(K_ROLE_LABEL, v).apply()

    var displayName: String
        get() = sp.getString(K_NAME, "") ?: ""
        set(v) = sp.edit().putString(K_NAME, v).apply()

    var tenantId: String
        get() = sp.getString(K_TENANT, DEFAULT_TENANT) ?: DEFAULT_TENANT
        set(v) = sp.edit().putString(K_TENANT, v).apply()

    /**
     * Depends only on a non-blank token; the stored role fields are not checked.
     */
    val loggedIn: Boolean
        get() = !token.isNullOrBlank()

    /** 当前身份对应的 client 域。 */
    val client: String
        get() = when (activeRole) {
            "MEMBER" -> "member"
            "TECHNICIAN" -> "tech"
            "STORE_MANAGER" -> "biz"
            else -> "member"
        }

    /** 统一登录。失败抛 [ApiException]。 */
    @Throws(ApiException::class, JSONException::class)
    fun login(identifier: String, password: String): Boolean {
        // The identifier is trimmed but the password is sent as typed; the tenant is always the
        // DEFAULT_TENANT constant.
        val req = JSONObject()
            .put("identifier", identifier.trim())
            .put("password", password)
            .put("tenantId", DEFAULT_TENANT)
        val env = api.post("/auth/unified-login", req)
        // A body that is not an object, or a blank access_token, throws ApiException with code 0
        // before any local state changes.
        val root = J.obj(env) ?: throw ApiException(0, "返回格式异常")
        val t = J.str(root, "access_token")
        if (t.isBlank()) throw ApiException(0, "服务端未返回令牌")
        token = t
        // The display name changes only when the response includes a member object; otherwise the
        // previous name stays.
        root.optJSONObject("member")?.let { displayName = J.str(it, "name") }
        // Every successful login lands on MEMBER with no organization, whatever identity was
        // active before.
        activeRole = "MEMBER"
        activeRoleLabel = "会员"
        activeOrgId = null
        activeOrgName = null
        return true
    }

    /** 拉取可切换的身份列表。 */
    fun fetchIdentities(): List<IdentityOption> {
        // A missing body or a missing identities array gives an empty list instead of an error.
        val root = J.obj(api.get("/auth/identities")) ?: return emptyList()
        val arr = root.optJSONArray("identities") ?: return emptyList()
        val out = ArrayList<IdentityOption>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, and the same applies to store entries.
            val o = arr.optJSONObject(i) ?: continue
            val stores = mutableListOf<StoreOption>()
            o.optJSONArray("stores")?.let { sa ->
                for (j in 0 until sa.length()) sa.optJSONObject(j)?.let { stores.add(
                    StoreOption(J.str(it, "orgId"), J.str(it, "name"))) }
            }
            out.add(IdentityOption(
                role = J.str(o, "role"),
                label = J.str(o, "label").ifBlank { J.str(o, "role") },
                needsStore = o.optBoolean("needsStore", false),
                stores = stores))
        }
        return out
    }

    /** 切换身份：换票后更新本地激活态。 */
    @Throws(ApiException::class, JSONException::class)
    fun switchIdentity(role: String, orgId: String?, roleLabel: String, orgName: String?) {
        // Uses the same mapping as the client getter, so any unrecognised role, e.g. "ADMIN", is
        // sent as member.
        val client = when (role) {
            "TECHNICIAN" -> "tech"
            "STORE_MANAGER" -> "biz"
            else -> "member"
        }
        val req = JSONObject()
            .put("activeRole", role)
            .put("activeOrgId", orgId ?: JSONObject.NULL)
            .put("client", client)
            .put("tenantId", DEFAULT_TENANT)
        val env = api.post("/auth/select-identity", req)
        val root = J.obj(env) ?: throw ApiException(0, "换票返回格式异常")
        val t = J.str(root, "access_token")
        if (t.isBlank()) throw ApiException(0, "换票未返回令牌")
        // Local role fields are written only after a valid token arrives, so a failed switch keeps
        // the old identity.
        token = t
        activeRole = role
        activeRoleLabel = roleLabel.ifBlank { role }
        // A null orgId clears the stored organization.
        activeOrgId = orgId
        activeOrgName = orgName
    }

    /** 自助注册，昵称选填。 */
    @Throws(ApiException::class, JSONException::class)
    fun register(phone: String, password: String, name: String? = null): Boolean {
        val req = JSONObject().put("phone", phone.trim()).put("password", password)
        // The name is sent only when non-blank, and it is trimmed.
        if (!name.isNullOrBlank()) req.put("name", name.trim())
        val env = api.post("/auth/register", req)
        val root = J.obj(env) ?: throw ApiException(0, "返回格式异常")
        val t = J.str(root, "access_token")
        if (t.isBlank()) throw ApiException(0, "服务端未返回令牌")
        token = t
        root.optJSONObject("member")?.let { displayName = J.str(it, "name") }
        activeRole = "MEMBER"
        activeRoleLabel = "会员"
        activeOrgId = null
        activeOrgName = null
        return true
    }

    fun clear() {
        secure.remove(K_TOKEN)
        // Clearing the whole preferences file also resets tenantId to its default and activeRole
        // to MEMBER.
        sp.edit().clear().apply()
    }

    companion object {
        private const val K_TOKEN = "u_token"
        private const val K_ROLE = "u_active_role"
        private const val K_ORG_ID = "u_active_org_id"
        private const val K_ORG_NAME = "u_active_org_name"
        private const val K_ROLE_LABEL = "u_active_role_label"
        private const val K_NAME = "u_name"
        private const val K_TENANT = "u_tenant"
        const val DEFAULT_TENANT = "pelraria"
    }
}
