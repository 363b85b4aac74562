package com.telriro.anindo.core.util

/** The state of a loading result as the repository emits it and the view models read it. */
sealed class Resource<out T> {
    object Loading : Resource<Nothing>()

    data class Success<out T>(val data: T) : Resource<T>()

    data class Error(val message: String, val throwable: Throwable? = null) : Resource<Nothing>()
}
