package random

import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Kotlin's Random reads android.os.Build when it is first loaded, so this runs under Robolectric.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThreadLocalRandomProviderTest {
    @Test
    fun drawsWithinTheAskedRange() {
        val random = ThreadLocalRandomProvider()
        repeat(100) {
            val value = random.nextInt(5, 10)
            assertTrue(value in 5 until 10)
        }
    }
}
