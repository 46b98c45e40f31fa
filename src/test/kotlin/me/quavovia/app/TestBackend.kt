/*
 * Serves the app's HTTP calls from a MockWebServer during tests and records every request for
 * later assertions. start installs default replies and points the app at the server through a
 * system property. It must run before a test adds its own routes, because the newest route wins
 * and defaults added later would hide them. dispatch records each call and hands it to the first
 * matching route; stop clears the property and shuts the server down.
 */
package me.quavovia.app

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * The tests' own backend: a MockWebServer that BackendClient reaches through the
 * quavovia.backendUrl setting. Each test answers the calls it cares about with [on]; the rest get
 * the replies of an account with no saves and no episodes.
 */
class TestBackend : Dispatcher() {
    /**
     * One recorded request: the path without its query string, the raw body text and the
     * Authorization header if one was sent.
     */
    class Call(val method: String, val path: String, val body: String, val auth: String?) {
        fun json() = JSONObject(body)
    }

    private class Route(val method: String, val pathPrefix: String, val reply: (Call) -> MockResponse)

    private val server = MockWebServer()
    private val routes = CopyOnWriteArrayList<Route>()
    /**
     * Appended on the server's threads while the test thread reads it.
     */
    val calls = CopyOnWriteArrayList<Call>()

    /** The newest route whose method matches and whose path starts with [pathPrefix] answers. */
    fun on(method: String, pathPrefix: String, reply: (Call) -> MockResponse) {
        /**
         * Inserting at index 0 gives this route precedence over every earlier route that also
         * matches.
         */
        routes.add(0, Route(method, pathPrefix, reply))
    }

    fun callsTo(method: String, pathPrefix: String) = calls.filter { it.method == method && it.path.startsWith(pathPrefix) }

    fun start() {
        // Catch-alls exist only for GET and POST, so a call with another method and no matching
        // route makes first throw in dispatch.
        on("GET", "/") { json(404, """{"error":"Not found"}""") }
        on("POST", "/") { json(404, """{"error":"Not found"}""") }
        on("GET", "/api/saves/") { json(200, """{"saves":[]}""") }
        on("POST", "/api/saves/") { json(200, """{"ok":true}""") }
        on("POST", "/api/saves/") { c -> if (c.path.endsWith("/adopt")) json(200, """{"adopted":0}""") else json(200, """{"ok":true}""") }
        on("DELETE", "/api/saves/") { json(200, """{"ok":true}""") }
        on("POST", "/api/enrich") { json(502, """{"error":"unreachable"}""") }
        on("GET", "/api/me/prefs") { json(200, PREFS) }
        on("POST", "/api/me/prefs") { json(200, PREFS) }
        on("GET", "/api/queue/preview") { json(200, """{"selectedIds":[],"totalEligible":0,"targetMinutes":15,"maxPosts":8}""") }
        on("GET", "/api/episodes") { json(200, """{"episodes":[]}""") }
        on("GET", "/api/account/subscription") { json(200, """{"active":false}""") }
        on("GET", "/api/account/openai-key") { json(200, """{"connected":false}""") }
        server.dispatcher = this
        server.start()
        // server.url("") ends with "/", which is trimmed from the value.
        System.setProperty("quavovia.backendUrl", server.url("").toString().trimEnd('/'))
    }

    fun stop() {
        System.clearProperty("quavovia.backendUrl")
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // The query string is cut off, so routes and callsTo match on the path alone.
        val call = Call(
            request.method.orEmpty(),
            request.path.orEmpty().substringBefore('?'),
            request.body.readUtf8(),
            request.getHeader("Authorization"),
        )
        calls.add(call)
        // Routes are searched newest first; the first one whose method matches and whose prefix
        // starts the path builds the reply.
        return routes.first { it.method == call.method && call.path.startsWith(it.pathPrefix) }.reply(call)
    }

    companion object {
        /** A free account without a trial and with room for episodes. */
        const val PREFS = """{"targetMinutes":15,"maxPosts":8,"voice":"echo","tonality":"trust","enrich":true,""" +
            """"tier":"free","effectiveTier":"plus","episodesUsedThisMonth":0,"monthlyEpisodeCap":4}"""

        fun json(code: Int, body: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    }
}
