package com.daldario.cloud.integration.async.stompclient.okhttpstompclient.model

/**
 * A STOMP 1.2 frame: the command line, "name:value" header lines, a blank line, the body and a
 * NUL. Header values are escaped (\\, \n, \r, \c) in every frame but CONNECT and CONNECTED.
 */
class Frame(@Command val command: String, val headers: Map<String, String> = emptyMap(), val body: String = "") {

    fun encode(): String = buildString {
        append(command).append('\n')
        headers.forEach { (name, value) -> append(escape(name)).append(':').append(escape(value)).append('\n') }
        append('\n').append(body).append('\u0000')
    }

    private fun escape(text: String) = if (!escaped(command)) text
        else text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace(":", "\\c")

    companion object {
        private val blankLine = Regex("\r?\n\r?\n")
        private val escapes = Regex("\\\\[\\\\ncr]")

        private fun escaped(command: String) = command != Command.CONNECT && command != Command.CONNECTED

        /**
         * Reads the first frame of [text]; end-of-lines before it are heart-beats, so a heart-beat
         * alone gives null. The body ends at the first NUL.
         */
        fun parse(text: String): Frame? {
            val frame = text.trimStart('\n', '\r').ifEmpty { return null }
            val end = blankLine.find(frame)
            val lines = (end?.let { frame.substring(0, it.range.first) } ?: frame.substringBefore('\u0000')).lines()
            val unescape: (String) -> String = if (!escaped(lines[0])) { it -> it } else { it ->
                it.replace(escapes) { e -> when (e.value[1]) { 'n' -> "\n"; 'r' -> "\r"; 'c' -> ":"; else -> "\\" } }
            }
            val headers = LinkedHashMap<String, String>()
            // The first of a repeated header wins.
            lines.drop(1).forEach { headers.putIfAbsent(unescape(it.substringBefore(':')), unescape(it.substringAfter(':', ""))) }
            return Frame(lines[0], headers, end?.let { frame.substring(it.range.last + 1).substringBefore('\u0000') } ?: "")
        }
    }
}
