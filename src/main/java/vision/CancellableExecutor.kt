/*
 * Wraps an Executor so that shutdown drops all later work. The flag is checked both when a command
 * is submitted and again when it runs, so commands already queued are also skipped.
 */
package vision

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class CancellableExecutor(executor: Executor) : Executor {

    private val shutdownFlag: AtomicBoolean = AtomicBoolean()
    private var delegate: Executor? = executor

    private fun runIfActive(command: Runnable) {
        if (shutdownFlag.get()) return
        command.run()
    }

    override fun execute(command: Runnable) {
        if (shutdownFlag.get()) return
        delegate!!.execute { runIfActive(command) }
    }

    fun shutdown() {
        shutdownFlag.set(true)
    }
}
