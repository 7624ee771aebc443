/*
 * Load state; isEmpty means finished, no error, and null or empty-collection data.
 */
package cn.pelraria.app.ui

data class Async<T>(val loading: Boolean = true, val data: T? = null, val error: String? = null) {
    val isEmpty get() = !loading && error == null && (data == null || (data is Collection<*> && data.isEmpty()))
}
