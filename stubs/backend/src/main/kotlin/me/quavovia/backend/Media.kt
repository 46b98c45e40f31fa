// STAND-IN: this replaces the Quavovia app's backend server for local use. It is NOT the real
// server: everything lives in memory, nothing is paid, translated or spoken for real.
// This file: the silent MP3 served for every episode and the subscription-portal stand-in page.
package me.quavovia.backend

import java.io.ByteArrayOutputStream

object Media {
    /**
     * About 10 s of silence: MPEG-1 Layer III frames, 128 kbps, 44.1 kHz, mono. A frame holds
     * 144 * 128000 / 44100 = 417.96 bytes, so some frames carry the padding byte (418 bytes,
     * padding bit set in the header). Side info and main data are all zero: nothing to decode,
     * i.e. silence.
     */
    val silentMp3: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        val slots = 144 * 128_000
        var rest = 0
        repeat(383) {
            rest += slots % 44_100
            val padded = rest >= 44_100
            if (padded) rest -= 44_100
            val frame = ByteArray(slots / 44_100 + if (padded) 1 else 0)
            frame[0] = 0xFF.toByte()
            frame[1] = 0xFB.toByte() // MPEG-1, Layer III, no CRC
            frame[2] = (if (padded) 0x92 else 0x90).toByte() // 128 kbps, 44.1 kHz, padding bit
            frame[3] = 0xC4.toByte() // mono, original
            out.write(frame)
        }
        out.toByteArray()
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun portalPage(userId: String?): String = """
        <!DOCTYPE html>
        <html lang="de"><head><meta charset="utf-8"><title>Abo-Portal (lokaler Stand-in)</title></head>
        <body style="font-family: sans-serif; max-width: 40em; margin: 2em auto">
        <h1>Abo-Portal – lokaler Stand-in</h1>
        <p>Dies ist der lokale Stand-in des Abo-Portals, nicht das echte Portal. Hier wird nichts bezahlt und nichts gekündigt.</p>
        <p><strong>Kein Abo aktiv.</strong> ${userId?.let { "(Konto ${esc(it)})" } ?: ""}</p>
        <p>This is the local stand-in of the subscription portal. No subscription is active.</p>
        </body></html>
    """.trimIndent()
}
