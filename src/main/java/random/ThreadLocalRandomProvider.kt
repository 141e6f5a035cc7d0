package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : fe.a_2() {
    /**
     * Returns the calling thread's generator, so don't hand the result to other threads.
     */
    override fun d(): Random = ThreadLocalRandom.current()
}
