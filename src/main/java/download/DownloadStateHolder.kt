package download

/** Holds the download that DownloadWorker follows. */
object DownloadStateHolder {
    private var state: DownloadState? = null

    fun set(state: DownloadState) {
        this.state = state
    }

    fun current(): DownloadState = state ?: throw IllegalStateException("No download started")
}
