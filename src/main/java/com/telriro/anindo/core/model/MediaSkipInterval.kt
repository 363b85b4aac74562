package com.telriro.anindo.core.model

/**
 * Representasi interval melewati (seperti Intro/Outro anime).
 * Durasi waktu dihitung dalam satuan milidetik (ms).
 */
data class MediaSkipInterval(
    val introStartMs: Long? = null,
    val introEndMs: Long? = null,
    val outroStartMs: Long? = null,
    val outroEndMs: Long? = null
) {
    /**
     * Both bounds must be set and end must be strictly after start. Otherwise the intro counts as
     * absent, which keeps the !! in isInsideIntro from throwing. The end is exclusive.
     */
    val hasIntro: Boolean
        get() = introStartMs != null && introEndMs != null && introEndMs > introStartMs

    /**
     * The same rule applies to the outro.
     */
    val hasOutro: Boolean
        get() = outroStartMs != null && outroEndMs != null && outroEndMs > outroStartMs

    /**
     * Cek apakah posisi player [currentPositionMs] saat ini berada di area Intro.
     */
    fun isInsideIntro(currentPositionMs: Long): Boolean =
        hasIntro && currentPositionMs in introStartMs!!..<introEndMs!!

    /**
     * Cek apakah posisi player [currentPositionMs] saat ini berada di area Outro.
     */
    fun isInsideOutro(currentPositionMs: Long): Boolean =
        hasOutro && currentPositionMs in outroStartMs!!..<outroEndMs!!
}
