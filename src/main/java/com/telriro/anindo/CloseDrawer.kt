/*
 * Closes the given drawer, suspending until its close animation ends.
 */
package com.telriro.anindo

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
