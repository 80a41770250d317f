package tech.jalvalor.example

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.stubs.StubBackend

/**
 * Starts the example app under Robolectric, the host for Android code here, against the stand-in
 * backend, lets it run until every full-screen format was dismissed (or 60 s of app time), then
 * prints what the backend received. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val backend = StubBackend()
        val url = backend.start()
        // The host's part of starting an app: the provider that starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_BACKEND_URL, url)
        Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()

        val formats = listOf("interstitial", "rewarded", "rewarded interstitial", "app open")
        repeat(60) {
            if (formats.all { "$it dismissed" in ExampleActivity.printed }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
        }
        Thread.sleep(500) // the SDK posts failure logs off the main thread
        backend.failureLogs.forEach { println("[backend] failure log: $it") }
    }
}
