package tech.jalvalor.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import tech.jalvalor.core_sdk.core.data.network.model.request.AdFailedLogRequest

/**
 * STAND-IN for the SDK's backend (RetrofitClient's base URL, which can't be reached from here): a
 * small HTTP server on 127.0.0.1, compiled for the tests and the example only.
 *
 * GET user-module/getAppIdAdUnitsMap?appId=ID answers that app's ad-unit map (AdUnitResponse JSON,
 * keys "0" to "4") from the data file, and 404 for an app that it does not know. POST
 * logger/saveAdFailLog keeps each AdFailedLogRequest that it receives in [failureLogs].
 *
 * @param dataFile JSON object of package name to ad-unit map.
 */
class StubBackend(dataFile: File = File("stubs/apps.json")) : Dispatcher() {

    private val apps = Json.parseToJsonElement(dataFile.readText()).jsonObject

    private val server = MockWebServer().also {
        it.setDispatcher(this)
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    }

    /** Every failure log received, in order. */
    val failureLogs: MutableList<AdFailedLogRequest> = CopyOnWriteArrayList()

    /** How many ad-unit maps were asked for. */
    val adUnitRequests = AtomicInteger()

    /** Starts the server on 127.0.0.1 and returns its base URL. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        return when ("${request.method} ${url.encodedPath()}") {
            "GET /user-module/getAppIdAdUnitsMap" -> {
                adUnitRequests.incrementAndGet()
                apps[url.queryParameter("appId")]?.let { MockResponse().setBody(it.toString()) }
                    ?: MockResponse().setResponseCode(404)
            }

            "POST /logger/saveAdFailLog" -> {
                failureLogs += Json.decodeFromString<AdFailedLogRequest>(request.body.readUtf8())
                MockResponse()
            }

            else -> MockResponse().setResponseCode(404)
        }
    }
}
