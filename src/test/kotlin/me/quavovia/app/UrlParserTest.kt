/*
 * Checks UrlParser's string handling: finding the first link in shared text, and splitting a URL
 * into domain, source, author handle and topic.
 */
package me.quavovia.app

import me.quavovia.app.data.SaveSource
import me.quavovia.app.data.UrlInfo
import me.quavovia.app.data.UrlParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlParserTest {
    @Test
    fun extractsTheFirstUrlWithoutTrailingPunctuation() {
        // Only the first URL counts; the bracket and full stop after it are dropped, while the
        // query string stays.
        assertEquals("https://a.example/x?q=1", UrlParser.extractFirstUrl("Lies das (https://a.example/x?q=1). Und http://b.example"))
        assertNull(UrlParser.extractFirstUrl("kein Link, nur Text"))
        assertNull(UrlParser.extractFirstUrl(null))
    }

    @Test
    fun parsesLinkedInAuthorAndTopicAndXHandle() {
        fun p(url: String) = UrlParser.parse(url).let { listOf(it.urlDomain, it.source, it.authorHandle, it.topicSlug) }
        assertEquals(listOf("linkedin.com", SaveSource.LinkedIn, "jane-doe", "kotlin_compose-tips"),
            p("https://www.linkedin.com/posts/jane-doe-3a1b2c9_kotlin_compose-tips-activity-7123-abcd"))
        assertEquals(listOf("linkedin.com", SaveSource.LinkedIn, "jane-doe-writer", "ai"),
            p("https://linkedin.com/posts/jane-doe-writer_ai-share-7123"))
        assertEquals(listOf("x.com", SaveSource.X, "jack", null), p("https://x.com/jack/status/1"))
        assertEquals(listOf("twitter.com", SaveSource.X, null, null), p("https://twitter.com/i/web/status/1"))
        assertEquals(UrlInfo("https://blog.example/a", "blog.example", SaveSource.Web, null, null), UrlParser.parse("https://blog.example/a"))
    }
}
