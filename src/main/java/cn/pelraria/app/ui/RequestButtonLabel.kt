/*
 * Button caption read from showForm: a collapse-withdrawal text while the form is open, a
 * request-withdrawal text otherwise.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun RowScope.RequestButtonLabel(showForm: MutableState<Boolean>) { Text(if (showForm.value) "收起提现" else "申请提现") }
