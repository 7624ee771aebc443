/*
 * Performs a login or registration when invoked as a click handler, reporting the outcome through
 * shared Compose state. It marks busy and clears the old error before launching in the given
 * scope, runs the blocking session call on the IO dispatcher, then clears busy and either calls
 * onOk or stores the error message.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.ApiException
import cn.pelraria.app.data.UnifiedSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class AuthClickAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val onOk: () -> Unit,
    private val session: UnifiedSession,
    private val isRegister: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val pwd: MutableState<String>,
    private val name: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        busy.value = true
        err.value = null
        scope.launch {
            // Every caught failure becomes an ApiException value, so the block returns null only
            // on success.
            val failure = withContext(Dispatchers.IO) {
                try {
                    if (isRegister.value) {
                        val displayName = name.value.ifBlank { null }
                        session.register(phone.value, pwd.value, displayName)
                    } else {
                        session.login(phone.value, pwd.value)
                    }
                    null
                } catch (exception: ApiException) {
                    exception
                } catch (exception: Exception) {
                    // Other exceptions get code 0 and a fixed fallback message.
                    ApiException(0, exception.message ?: "操作失败")
                }
            }
            busy.value = false
            if (failure == null) {
                onOk()
            } else {
                err.value = failure.message ?: "操作失败"
            }
        }
    }
}
