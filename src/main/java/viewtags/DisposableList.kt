/*
 * Keeps a list of disposables and disposes them from the last index to the first.
 */
package viewtags

internal class DisposableList {
    private val disposables = ArrayList<Disposable>()

    fun disposeAll() {
        for (i in disposables.indices.reversed()) {
            disposables[i].dispose()
        }
    }
}
