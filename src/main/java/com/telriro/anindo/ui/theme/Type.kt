package com.telriro.anindo.ui.theme

import androidx.compose.material3.Typography

/** The app's type scale: Material 3's own. */
val Typography = Typography()
