/*
 * Turns an XMLTV feed, plain or gzip-compressed, into EpgData by pulling XML events one at a time.
 * parse wraps the input through open and walks the whole document. It hands each channel or
 * programme start tag to a helper that reads up to the matching end tag, so the main loop resumes
 * after that element. readChannel fills a shared name-to-id map, and readProgramme appends
 * programmes to per-channel lists, converting times through parseTime. When the stream ends, each
 * list is de-duplicated and sorted.
 */
package com.lorrilia.core

import java.io.BufferedInputStream
import java.io.InputStream
import java.time.LocalDate
import java.util.zip.GZIPInputStream
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

/**
 * Streaming XMLTV parser (StAX pull-parsing, no DOM tree).
 *
 * Handles standard XMLTV (https://wiki.xmltv.org/index.php/XMLTVFormat):
 *   <channel id="ch1"><display-name>BBC One</display-name></channel>
 *   <programme start="20260101183000 +0000" stop="20260101200000 +0000" channel="ch1">
 *     <title>…</title><desc>…</desc>
 *   </programme>
 */
object XmltvParser {

    /** Wrap raw bytes, auto-handling gzip (by magic number, not URL suffix). */
    fun open(input: InputStream): InputStream {
        val buffered = input.buffered(65536)
        // Marking before the two peek reads and resetting afterwards leaves both bytes in the
        // stream. An empty input reads -1 twice and stays uncompressed.
        buffered.mark(2)
        val b0 = buffered.read(); val b1 = buffered.read()
        buffered.reset()
        return if (b0 == 0x1F && b1 == 0x8B) GZIPInputStream(buffered, 65536) else buffered
    }

    /** XMLTV times like "20260101183000 +0000" → epoch millis. */
    fun parseTime(raw: String?): Long? {
        if (raw == null) return null
        val s = raw.trim()
        // Twelve characters is the minimum for year, month, day, hour and minute.
        if (s.length < 12) return null
        return try {
            val y = s.substring(0, 4).toInt()
            val mo = s.substring(4, 6).toInt()
            val d = s.substring(6, 8).toInt()
            val h = s.substring(8, 10).toInt()
            val mi = s.substring(10, 12).toInt()
            // Seconds count only when a digit follows the minutes; otherwise the zone part starts
            // at index 12.
            val hasSec = s.length >= 14 && s[12].isDigit()
            val sec = if (hasSec) s.substring(12, 14).toInt() else 0
            val tzPart = s.substring(if (hasSec) 14 else 12).trim()
            var offsetMin = 0
            // A zone needs a sign plus four digits; anything else is treated as offset zero.
            if (tzPart.length >= 5 && (tzPart[0] == '+' || tzPart[0] == '-')) {
                val sign = if (tzPart[0] == '-') -1 else 1
                offsetMin = sign * (tzPart.substring(1, 3).toInt() * 60 + tzPart.substring(3, 5).toInt())
            }
            val epochDay = LocalDate.of(y, mo, d).toEpochDay()
            // The offset is subtracted to reach UTC, e.g. "+0130" gives offsetMin 90, so 5400
            // seconds come off the local time.
            val epochSec = epochDay * 86400 + h * 3600L + mi * 60L + sec - offsetMin * 60L
            epochSec * 1000L
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parse the feed into EpgData: per-channel programmes, de-duplicated and sorted
     * by source start time, plus a normalized-name → channel-id lookup.
     */
    fun parse(input: InputStream): EpgData {
        val factory = XMLInputFactory.newInstance().apply {
            // DTD processing and external entity resolution are switched off.
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
            // Coalescing merges adjacent text and CDATA into one event, so elementText returns the
            // whole value.
            setProperty(XMLInputFactory.IS_COALESCING, true)
        }
        val reader = factory.createXMLStreamReader(open(input), "UTF-8")
        val programs = HashMap<String, MutableList<EpgProgram>>()
        val channelNames = HashMap<String, String>() // normalized name -> channel id

        try {
            while (reader.hasNext()) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> when (reader.localName) {
                        "channel" -> readChannel(reader, channelNames)
                        "programme" -> readProgramme(reader, programs)
                    }
                }
            }
        } finally {
            // A failure while closing is ignored so it cannot replace an exception from the parse
            // loop.
            runCatching { reader.close() }
        }

        // distinctBy keeps the first programme in document order for each start time, then the
        // survivors are sorted ascending.
        return EpgData(programs.mapValues { (_, v) -> v.distinctBy { it.sourceStartMs }.sortedBy { it.sourceStartMs } }, channelNames)
    }

    private fun readChannel(
        r: XMLStreamReader,
        names: MutableMap<String, String>,
    ) {
        val id = r.getAttributeValue(null, "id") ?: return
        // The raw id is registered before any display-name, and putIfAbsent keeps the first
        // channel for each key.
        names.putIfAbsent(EpgData.normalizeName(id), id)
        while (r.hasNext()) {
            val ev = r.next()
            if (ev == XMLStreamConstants.END_ELEMENT && r.localName == "channel") break
            if (ev == XMLStreamConstants.START_ELEMENT && r.localName == "display-name") {
                // elementText consumes through the display-name end tag, so the loop continues
                // with the next sibling.
                val name = r.elementText.trim()
                if (name.isNotEmpty()) names.putIfAbsent(EpgData.normalizeName(name), id)
            }
        }
    }

    private fun readProgramme(
        r: XMLStreamReader,
        out: MutableMap<String, MutableList<EpgProgram>>,
    ) {
        // Attributes are read before advancing, since next() moves the reader off this start tag.
        val channel = r.getAttributeValue(null, "channel")
        val start = parseTime(r.getAttributeValue(null, "start"))
        val stop = parseTime(r.getAttributeValue(null, "stop"))
        var title = ""
        var desc: String? = null
        while (r.hasNext()) {
            val ev = r.next()
            if (ev == XMLStreamConstants.END_ELEMENT && r.localName == "programme") break
            if (ev == XMLStreamConstants.START_ELEMENT) {
                when (r.localName) {
                    "title" -> { val t = r.elementText.trim(); if (title.isEmpty()) title = t }
                    "desc" -> { val t = r.elementText.trim(); if (desc == null && t.isNotEmpty()) desc = t }
                }
            }
        }
        // Only the first non-empty title and the first non-empty description are kept; programmes
        // without a channel, a parseable start and stop, or a title are discarded.
        if (channel == null || start == null || stop == null || title.isEmpty()) return
        out.getOrPut(channel) { mutableListOf() }
            .add(EpgProgram(title, desc, start, stop))
    }
}
