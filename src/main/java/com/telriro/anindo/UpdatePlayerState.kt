/*
 * Records whether the player is active; deactivating it also blocks PiP entry.
 */
package com.telriro.anindo

fun updatePlayerState(
    activity: MainActivity,
    isActive: Boolean,
) {
    activity.isPlayerActiveGlobal = isActive
    if (!isActive) {
        activity.canEnterPipGlobal = false
    }
}
