/*
 * Writes a drawer message with one connected line per active provider, each named only by its list
 * position.
 */
package com.telriro.anindo

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.provider.BaseProvider

fun reportServerSync(activeProviders: List<BaseProvider>, drawerOtaMessage: MutableState<String?>) {
    val syncLog = activeProviders.mapIndexed { index, _ ->
        val name = when (index) {
            0 -> "Server Alpha"
            1 -> "Server Beta"
            2 -> "Server Gamma"
            3 -> "Server Delta"
            else -> "Server ${index + 1}"
        }
        "• $name: Terhubung"
    }.joinToString("\n")
    drawerOtaMessage.value = "Routing Server Berhasil Disinkronkan!\n$syncLog"
}
