/*
 * A kotlin.random.Random whose values come from the calling thread's ThreadLocalRandom.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

class ThreadLocalRandomProvider : AbstractPlatformRandom() {
    /**
     * A getter, not a stored field, so each call uses the current thread's generator.
     */
    override val impl: Random get() = ThreadLocalRandom.current()
}
