/*
 * Sort choices for title lists, each carrying its user-facing label.
 */
package com.telriro.anindo.core.model

enum class AnimeSortOrder(val label: String) {
    DEFAULT("Terbaru"),
    RATING("Rating Tertinggi"),
    A_TO_Z("Judul (A - Z)"),
    Z_TO_A("Judul (Z - A)")
}
