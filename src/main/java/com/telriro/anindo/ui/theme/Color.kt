/*
 * Defines the fixed colors the theme draws on: a dark neutral palette of surfaces and borders, and
 * one accent set for each brand (Anindo, Korindo and Movindo), each with a primary, secondary and
 * accent color.
 */
package com.telriro.anindo.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Palet dasar Ultra-Dark
val PureBlack = Color(0xFF000000)
val SurfaceCharcoal = Color(0xFF0D0F14)
val SurfaceCard = Color(0xFF161922)
val SurfaceElevated = Color(0xFF1E2230)
val BorderSubtle = Color(0xFF2A2F42)
val BorderActive = Color(0xFF3E4560)

// Warna Aksen Anindo (Cyan)
val AnindoCyan = Color(0xFF00E5FF)
val AnindoSecondary = Color(0xFF00B4D8)
/**
 * Every brand's Dark, Darker and Surface entries reuse the SurfaceCard and SurfaceCharcoal values,
 * so only the accent colors differ between brands.
 */
val AnindoDark = Color(0xFF161922)
val AnindoDarker = Color(0xFF0D0F14)
val AnindoSurface = Color(0xFF161922)
val AnindoAccent = Color(0xFF00FFF5)

// Warna Aksen Korindo (Rose/Pink)
val KorindoRose = Color(0xFFFF4081)
val KorindoPink = Color(0xFFF50057)
val KorindoDark = Color(0xFF161922)
val KorindoDarker = Color(0xFF0D0F14)
val KorindoSurface = Color(0xFF161922)
val KorindoAccent = Color(0xFFFF5252)

// Warna Aksen Movindo (Gold/Amber)
val MovindoGold = Color(0xFFFFD700)
val MovindoAmber = Color(0xFFFFC107)
val MovindoDark = Color(0xFF161922)
val MovindoDarker = Color(0xFF0D0F14)
val MovindoSurface = Color(0xFF161922)
val MovindoAccent = Color(0xFFFFD54F)
