/*
 * Pairs a category label with its list of BoxOfficeMovie entries.
 */
package com.telriro.anindo.core.model

data class MovieCategoryGroup(
    val category: String,
    val movieList: List<BoxOfficeMovie>
)
