package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class RedeemCardClick(
    private val scope: CoroutineScope,
    private val codeState: MutableState<String>,
    private val msgState: MutableState<String>,
    private val repo: UnifiedRepo,
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only codes get a prompt and never reach the repo.
        if (codeState.value.isBlank()) {
            msgState.value = "请输入核销码"
            return
        }
        // The code as it is at the click; a code typed while the call runs is kept.
        val code = codeState.value
        scope.launch {
            // The repo call runs on the IO dispatcher.
            val res = withContext(Dispatchers.IO) { repo.bizRedeemByCode(code) }
            // The returned text is shown whether or not the redemption succeeded.
            msgState.value = res
            // Clear the input once the code was redeemed successfully, unless another was typed since
            if (res.startsWith("核销成功") && codeState.value == code) codeState.value = ""
        }
    }
}
