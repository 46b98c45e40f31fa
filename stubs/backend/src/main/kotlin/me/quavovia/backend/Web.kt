// STAND-IN: this replaces the Quavovia app's backend server for local use. It is NOT the real
// server: everything lives in memory, nothing is paid, translated or spoken for real.
// This file: /api/enrich (fetch a page, read its meta tags) and /api/translate, whose "translation"
// only guesses the source language from common words and prefixes the text with "[XX] ".
package me.quavovia.backend

import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.Charset
import java.time.Duration
import org.json.JSONObject

object Web {
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(4))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    private const val MAX_BYTES = 2_000_000

    private val META = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val ATTR = Regex("([a-zA-Z_:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
    private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val ENTITY = Regex("&(#\\d+|#[xX][0-9a-fA-F]+|amp|quot|apos|lt|gt|nbsp);")
    private val CHARSET = Regex("charset=\"?([\\w.:-]+)", RegexOption.IGNORE_CASE)

    private val WORDS = linkedMapOf(
        "de" to "der die das und ist nicht ein eine einen mit für auf den dem des zu von im sich auch wie wir ich sie es über bei oder aber wird sind",
        "en" to "the and is are of to in for with on that this it you your from by how what why be was have will not",
        "fr" to "le la les et est des une un pour dans que qui sur pas avec du au ce vous nous sont plus",
        "es" to "el los las y es que en un una por con para del se no como más su al lo pero",
        "it" to "il lo gli e è di che un una per con non del della sono come più nel alla anche",
        "pl" to "i w z na jest się nie to do że jak co dla od po są przez tak ale",
    ).mapValues { it.value.split(' ').toSet() }
    private val LETTERS = mapOf("de" to "äöüß", "pl" to "ąęłńśźż", "es" to "ñ¿¡", "fr" to "çœ")

    /** Language guess from common words; "en" when nothing matches. */
    fun detect(text: String?): String {
        val tokens = text.orEmpty().lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        var best = "en"
        var bestScore = 0
        for ((lang, words) in WORDS) {
            val letters = LETTERS[lang].orEmpty()
            val score = tokens.count { it in words } + tokens.count { t -> t.any { it in letters } }
            if (score > bestScore) { best = lang; bestScore = score }
        }
        return best
    }

    private fun addTranslation(o: JSONObject, title: String?, desc: String?, target: String?, source: String) {
        val lang = target?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (lang.lowercase().substringBefore('-').substringBefore('_') == source) return
        val tag = "[" + lang.uppercase() + "] "
        title?.let { o.put("translatedTitle", tag + it) }
        desc?.let { o.put("translatedDescription", tag + it) }
        o.put("translationLang", lang)
    }

    fun translate(b: JSONObject): Reply {
        val title = b.s("title")
        val desc = b.s("description")
        val source = detect(listOfNotNull(title, desc).joinToString(" "))
        val o = JSONObject().put("sourceLang", source)
        addTranslation(o, title, desc, b.s("targetLang"), source)
        return Reply.json(o)
    }

    fun enrich(b: JSONObject): Reply {
        val raw = b.s("url")?.trim() ?: throw HttpError(400, "url fehlt")
        val uri = try { URI(raw) } catch (e: Exception) { throw HttpError(400, "Ungültige URL") }
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()) throw HttpError(400, "Ungültige URL")
        val (finalUri, html) = fetch(uri)
        val meta = metaTags(html)
        val title = meta["og:title"] ?: meta["twitter:title"]
            ?: TITLE.find(html)?.groupValues?.get(1)?.let { clean(it) }?.takeIf { it.isNotEmpty() }
        val desc = meta["og:description"] ?: meta["description"] ?: meta["twitter:description"]
        val image = meta["og:image"]?.let { img -> runCatching { URL(finalUri.toURL(), img).toString() }.getOrDefault(img) }
        val site = meta["og:site_name"] ?: (finalUri.host ?: uri.host).removePrefix("www.")
        val source = detect(listOfNotNull(title, desc).joinToString(" "))
        val o = JSONObject().put("title", title).put("description", desc).put("image", image)
            .put("author", meta["author"] ?: meta["article:author"]).put("site", site).put("sourceLang", source)
        addTranslation(o, title, desc, b.s("targetLang"), source)
        return Reply.json(o)
    }

    private fun fetch(uri: URI): Pair<URI, String> {
        val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(8))
            .header("User-Agent", "Mozilla/5.0 (compatible; QuavoviaBackendStandIn/1.0)")
            .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.5")
            .GET().build()
        try {
            val resp = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
            resp.body().use { input ->
                if (resp.statusCode() !in 200..299) throw HttpError(502, "Seite antwortete mit HTTP ${resp.statusCode()}")
                val bytes = input.readNBytes(MAX_BYTES)
                val charset = CHARSET.find(resp.headers().firstValue("Content-Type").orElse(""))?.groupValues?.get(1)
                    ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
                return resp.uri() to String(bytes, charset)
            }
        } catch (e: HttpError) {
            throw e
        } catch (e: Exception) {
            throw HttpError(502, "Seite nicht erreichbar: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** name/property -> content of every <meta> tag (first one wins), entities decoded. */
    private fun metaTags(html: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (tag in META.findAll(html)) {
            val attrs = ATTR.findAll(tag.value).associate { m ->
                m.groupValues[1].lowercase() to m.groupValues[2].ifEmpty { m.groupValues[3] }.ifEmpty { m.groupValues[4] }
            }
            val key = (attrs["property"] ?: attrs["name"])?.trim()?.lowercase() ?: continue
            val content = attrs["content"]?.let { clean(it) }?.takeIf { it.isNotEmpty() } ?: continue
            out.putIfAbsent(key, content)
        }
        return out
    }

    private fun clean(s: String): String = ENTITY.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") || e.startsWith("#X") -> e.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
            e.startsWith("#") -> e.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
            else -> when (e) { "amp" -> "&"; "quot" -> "\""; "apos" -> "'"; "lt" -> "<"; "gt" -> ">"; else -> " " }
        }
    }.replace(Regex("\\s+"), " ").trim()
}
