package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Item pengaturan Tema Aplikasi (System / Light / Dark / AMOLED).
 *
 * Opening the picker only flips showThemeDialog; the choice itself is stored elsewhere.
 */
@Composable
internal fun LazyItemScope.ThemeItem(
    appTheme: State<String>,
    showThemeDialog: MutableState<Boolean>
) {
        // Keys match case-sensitively. Any unknown string, including an empty one, falls into the
        // else branch and shows the AMOLED label without the default-brand note.
        val theme = appTheme.value
        // Deskripsi tema disesuaikan dengan mode aktif.
        val desc = when (theme) {
            "system" -> "Mengikuti Pengaturan Sistem"
            "light" -> "Tema Terang (Light)"
            "dark" -> "Tema Gelap (Dark)"
            "amoled" -> "AMOLED Hitam Murni (Bawaan - Warna Asli Brand)"
            else -> "AMOLED Hitam Murni"
        }
        // Membuka dialog pemilihan tema.
        SettingsItem(
            icon = Icons.Default.BrightnessMedium, 
            title = "Tema Aplikasi", 
            subtitle = desc, 
            onClick = { showThemeDialog.value = true }
        )
}
