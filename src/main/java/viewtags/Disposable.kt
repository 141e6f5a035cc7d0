package viewtags

/**
 * Something a view holds that is released when its view tree is disposed.
 */
fun interface Disposable {
    fun dispose()
}
