package tech.jalvalor.core_sdk

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.startup.InitializationProvider
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.core.data.network.RetrofitClient
import tech.jalvalor.core_sdk.core.domain.utils.AdCacheManager
import tech.jalvalor.core_sdk.core.domain.utils.Constant
import tech.jalvalor.core_sdk.listener.CrackleInitializationCompleteListener
import tech.jalvalor.stubs.StubBackend

/** What the tests share: the stand-in backend, the host's start of the app and the SDK's reset. */
object TestApp {
    /** One backend for the JVM, since the SDK reads its base URL once. */
    val backend: StubBackend by lazy {
        StubBackend().also { System.setProperty(RetrofitClient.BASE_URL_PROPERTY, it.start()) }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the app as the host does (the provider that starts ProcessLifecycleOwner, then a
     * resumed activity), clears what earlier tests left in the SDK and initialises it.
     */
    fun start(): Activity {
        backend
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CrackleSdk.sspMap.value = emptyMap()
        CrackleSdk.cacheAd.clear()
        // A postValue that an earlier test left undelivered would hold back every later one.
        CrackleSdk.expiryTime = MutableLiveData(Long.MAX_VALUE)
        CrackleSdk.placements = emptyList()
        AdCacheManager.ssp = null
        Constant.handler.removeCallbacksAndMessages(null)
        assertTrue(initialize())
        backend.failureLogs.clear()
        return activity
    }

    /** CrackleSdk.initialize, waiting until it completes; false if it did not within 10 s. */
    fun initialize(context: Context = this.context): Boolean {
        val done = CountDownLatch(1)
        CrackleSdk.initialize(context, object : CrackleInitializationCompleteListener {
            override fun onInitializationComplete() = done.countDown()
        })
        return done.await(10, TimeUnit.SECONDS)
    }

    /** Runs the main looper's tasks that are due within [millis] from now. */
    fun idleMain(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs what is due on the SDK's handler thread, then what that posted to the main thread. */
    fun idleHandler() {
        shadowOf(Constant.handler.looper).idle()
        idleMain()
    }

    /** The formats of the cached ads, in cache order. */
    fun cachedFormats() = CrackleSdk.cacheAd.map { it.adFormat }
}
