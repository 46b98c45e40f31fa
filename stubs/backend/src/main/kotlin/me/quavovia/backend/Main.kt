// STAND-IN: this replaces the Quavovia app's backend server for local use. It is NOT the real
// server: everything lives in memory, nothing is paid, translated or spoken for real.
// This file: HTTP plumbing (JDK com.sun.net.httpserver), routing and the start-up entry point.
package me.quavovia.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/** Thrown anywhere in a handler; becomes {"error": message} with the given status. */
class HttpError(val code: Int, message: String) : Exception(message)

class Reply(val code: Int, val body: ByteArray, val type: String) {
    companion object {
        fun json(o: Any, code: Int = 200) =
            Reply(code, o.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
        fun error(code: Int, msg: String) = json(JSONObject().put("error", msg), code)
        fun ok() = json(JSONObject().put("ok", true))
        fun html(text: String) = Reply(200, text.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }
}

/** A non-blank string value of [key], or null (numbers, booleans and JSON null count as absent). */
fun JSONObject.s(key: String): String? = (opt(key) as? String)?.takeIf { it.isNotBlank() }

/** One request: method, decoded path segments, body, headers and the auth helpers. */
class Call(private val ex: HttpExchange, private val port: Int) {
    val method: String = ex.requestMethod.uppercase()
    val segs: List<String> = (ex.requestURI.path ?: "/").split('/').filter { it.isNotEmpty() }
    private val body: String = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }

    /** The body as a JSON object; a blank body counts as {}. Anything unparsable is a 400. */
    fun json(): JSONObject = if (body.isBlank()) JSONObject() else try {
        JSONObject(body)
    } catch (e: JSONException) {
        throw HttpError(400, "Ungültiges JSON: ${e.message}")
    }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.trim()?.takeIf { it.isNotEmpty() }

    fun query(name: String): String? = ex.requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }
        ?.firstOrNull { it[0] == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

    /** This server's base URL as the client reached it (Host header). */
    val base: String get() = "http://" + (header("Host") ?: "127.0.0.1:$port")

    val bearer: String?
        get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    fun userOrNull(): User? = bearer?.let { Store.userFor(it) }
    fun user(): User = userOrNull() ?: throw HttpError(401, "Nicht angemeldet")
}

private fun route(c: Call): Reply {
    val s = c.segs
    fun on(vararg handlers: Pair<String, () -> Reply>): Reply =
        handlers.firstOrNull { it.first == c.method }?.second?.invoke()
            ?: Reply.error(405, "Method not allowed")
    fun path(vararg parts: String) = s == parts.toList()

    return when {
        path("api", "auth", "signup") -> on("POST" to { Store.signup(c.json()) })
        path("api", "auth", "signin") -> on("POST" to { Store.signin(c.json()) })
        path("api", "auth", "google") -> on("POST" to { Store.google(c.json()) })
        path("api", "auth", "signout") -> on("POST" to { c.user(); Store.signout(c.bearer!!) })
        path("api", "account") -> on("DELETE" to { Store.deleteAccount(c.user()) })
        path("api", "account", "subscription") ->
            on("GET" to { c.user(); Reply.json(JSONObject().put("active", false)) })
        path("api", "account", "subscription", "portal") -> on("POST" to {
            val u = c.user()
            Reply.json(JSONObject().put("url", "${c.base}/portal?user=${u.id}"))
        })
        path("api", "account", "openai-key") -> on(
            "GET" to { Store.openAiKeyStatus(c.user()) },
            "POST" to { val u = c.user(); Store.setOpenAiKey(u, c.json()) },
            "DELETE" to { Store.deleteOpenAiKey(c.user()) },
        )
        s.size == 4 && s[0] == "api" && s[1] == "iap" && s[3] == "verify" -> on("POST" to {
            c.user()
            Reply.error(402, "Kauf konnte nicht verifiziert werden (Billing-Stand-in: unbezahlt)")
        })
        s.size == 3 && s[0] == "api" && s[1] == "saves" -> {
            val owner = { Store.owner(c.userOrNull(), s[2]) }
            on("GET" to { Store.listSaves(owner()) }, "POST" to { Store.upsertSave(owner(), c.json()) })
        }
        s.size == 4 && s[0] == "api" && s[1] == "saves" -> on(
            "POST" to {
                if (s[3] != "adopt") Reply.error(404, "Not found") else Store.adopt(s[2], c.user())
            },
            "DELETE" to { Store.deleteSave(Store.owner(c.userOrNull(), s[2]), s[3]) },
        )
        path("api", "enrich") -> on("POST" to { Web.enrich(c.json()) })
        path("api", "translate") -> on("POST" to { Web.translate(c.json()) })
        path("api", "me", "prefs") -> on(
            "GET" to { Store.prefs(c.user()) },
            "POST" to { val u = c.user(); Store.updatePrefs(u, c.json()) },
        )
        path("api", "queue", "preview") -> on("GET" to { Store.queuePreview(c.user()) })
        path("api", "queue", "override") -> on("POST" to {
            val user = c.userOrNull()
            val device = c.header("X-Device-Id")
            if (user == null && device == null) throw HttpError(400, "X-Device-Id fehlt")
            Store.override(Store.owner(user, device.orEmpty()), c.json())
        })
        path("api", "generate") -> on("POST" to { val u = c.user(); Store.generate(u, c.json(), c.base) })
        s.size == 3 && s[0] == "api" && s[1] == "generate" -> on("GET" to { Store.jobStatus(c.user(), s[2]) })
        path("api", "episodes") -> on("GET" to { Store.listEpisodes(c.user()) })
        s.size == 3 && s[0] == "api" && s[1] == "episodes" -> on(
            "GET" to { Store.episodeDetail(c.user(), s[2]) },
            "DELETE" to { Store.deleteEpisode(c.user(), s[2]) },
        )
        s.size == 2 && s[0] == "audio" -> on("GET" to {
            val token = s[1].removeSuffix(".mp3")
            if (s[1].endsWith(".mp3") && Store.hasAudio(token)) Reply(200, Media.silentMp3, "audio/mpeg")
            else Reply.error(404, "Not found")
        })
        path("portal") -> on("GET" to { Reply.html(Media.portalPage(c.query("user"))) })
        else -> Reply.error(404, "Not found")
    }
}

private fun handle(ex: HttpExchange, port: Int) {
    val started = System.nanoTime()
    val reply = try {
        route(Call(ex, port))
    } catch (e: HttpError) {
        Reply.error(e.code, e.message ?: "Fehler")
    } catch (e: Exception) {
        e.printStackTrace()
        Reply.error(500, "Interner Fehler: ${e.javaClass.simpleName}")
    }
    try {
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
    } catch (e: IOException) {
        // The client went away; nothing to do.
    } finally {
        ex.close()
    }
    val ms = (System.nanoTime() - started) / 1_000_000
    println("${Instant.now()} ${ex.requestMethod} ${ex.requestURI.rawPath} -> ${reply.code} (${ms} ms)")
}

/**
 * Port: first program argument, else system property quavovia.port, else 8787.
 * Bind address: system property quavovia.bind (default 127.0.0.1).
 * Google client id: system property quavovia.googleClientId (see Store).
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("quavovia.port")?.toIntOrNull() ?: 8787
    val bind = System.getProperty("quavovia.bind")?.takeIf { it.isNotBlank() } ?: "127.0.0.1"
    val server = HttpServer.create(InetSocketAddress(bind, port), 0)
    server.executor = Executors.newFixedThreadPool(16)
    server.createContext("/") { ex -> handle(ex, port) }
    server.start()
    println("Quavovia backend STAND-IN (not the real server) on http://$bind:$port, Google client id ${Store.googleClientId}")
    Thread.currentThread().join()
}
