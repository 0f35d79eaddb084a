package com.altatix.projectmodel

/**
 * The keys and string values of a TOML document with the 1-based lines they stand on, in document
 * order. Keys are given as written, relative to their table or inline table: `x = { path = "p" }`
 * under `[a.b]` gives the keys `[x]` and `[path]`, and `c.d = 1` gives `[c, d]`.
 */
class TomlTree private constructor(
    private val keys: List<KeyEntry>,
    private val values: List<ValueEntry>,
) {
    /** A key, split into its dotted segments with quotes removed. */
    class KeyEntry(val key: List<String>, val line: Int)

    /** A string value, unescaped; arrays and inline tables give one entry per string inside. */
    class ValueEntry(val value: String, val line: Int)

    fun keyEntries(): List<KeyEntry> = keys

    fun valueEntries(): List<ValueEntry> = values

    companion object {
        /** The tree of [text], or null when it is not well-formed TOML. */
        fun parse(text: String): TomlTree? =
            try {
                Parser(text).run { document(); TomlTree(keys, values) }
            } catch (_: IllegalStateException) {
                null
            }
    }

    private class Parser(private val s: String) {
        val keys = ArrayList<KeyEntry>()
        val values = ArrayList<ValueEntry>()
        private var i = 0
        private var line = 1

        fun document() {
            while (true) {
                skipBlank(newlines = true)
                if (i >= s.length) return
                if (s[i] == '[') {
                    // A table header: `[a.b]` or `[[a.b]]`; its name is not a key of any table.
                    val array = s.startsWith("[[", i)
                    i += if (array) 2 else 1
                    key()
                    expect(if (array) "]]" else "]")
                } else {
                    pair()
                }
                skipBlank(newlines = false)
                check(i >= s.length || s[i] == '\n') { "Text after a value" }
            }
        }

        private fun pair() {
            val at = line
            keys += KeyEntry(key(), at)
            expect("=")
            skipBlank(newlines = false)
            value()
        }

        private fun key(): List<String> {
            val segments = ArrayList<String>()
            while (true) {
                skipBlank(newlines = false)
                segments += when (s.getOrNull(i)) {
                    '"', '\'' -> string()
                    else -> {
                        val start = i
                        while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' || s[i] == '-')) i++
                        check(i > start) { "Missing key" }
                        s.substring(start, i)
                    }
                }
                skipBlank(newlines = false)
                if (s.getOrNull(i) != '.') return segments
                i++
            }
        }

        private fun value() {
            when (s.getOrNull(i)) {
                '"', '\'' -> {
                    val at = line
                    values += ValueEntry(string(), at)
                }
                '[' -> {
                    i++
                    while (true) {
                        skipBlank(newlines = true)
                        if (s.getOrNull(i) == ']') break
                        value()
                        skipBlank(newlines = true)
                        if (s.getOrNull(i) == ',') i++ else break
                    }
                    expect("]")
                }
                '{' -> {
                    i++
                    skipBlank(newlines = false)
                    while (s.getOrNull(i) != '}') {
                        pair()
                        skipBlank(newlines = false)
                        if (s.getOrNull(i) != ',') break
                        i++
                    }
                    expect("}")
                }
                else -> {
                    // Numbers, booleans and dates: a run up to the next separator.
                    val start = i
                    while (i < s.length && s[i] !in ",]}#\n") i++
                    check(s.substring(start, i).isNotBlank()) { "Missing value" }
                }
            }
        }

        /** A basic, literal or multi-line string starting at [i], unescaped. */
        private fun string(): String {
            val quote = s[i]
            val multi = s.startsWith("$quote$quote$quote", i)
            val delimiter = if (multi) "$quote$quote$quote" else "$quote"
            i += delimiter.length
            // A newline right after the opening quotes of a multi-line string is not part of it.
            if (multi && s.startsWith("\n", i)) { i++; line++ } else if (multi && s.startsWith("\r\n", i)) { i += 2; line++ }
            val out = StringBuilder()
            while (true) {
                check(i < s.length) { "Unterminated string" }
                val c = s[i]
                if (s.startsWith(delimiter, i)) {
                    i += delimiter.length
                    return out.toString()
                }
                check(multi || c != '\n') { "Newline in a string" }
                if (c == '\n') line++
                if (c == '\\' && quote == '"') {
                    i++
                    val e = s.getOrNull(i) ?: error("Unterminated string")
                    when (e) {
                        'n' -> out.append('\n')
                        't' -> out.append('\t')
                        'r' -> out.append('\r')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'u', 'U' -> {
                            val n = if (e == 'u') 4 else 8
                            val code = s.substring(i + 1, minOf(i + 1 + n, s.length)).toIntOrNull(16)
                            check(code != null && Character.isValidCodePoint(code)) { "Bad escape" }
                            out.appendCodePoint(code)
                            i += n
                        }
                        '\n', ' ', '\t', '\r' -> {
                            // A line-ending backslash drops the whitespace that follows.
                            check(multi) { "Bad escape" }
                            while (i < s.length && s[i].isWhitespace()) { if (s[i] == '\n') line++; i++ }
                            continue
                        }
                        else -> out.append(e)
                    }
                    i++
                } else {
                    out.append(c)
                    i++
                }
            }
        }

        private fun expect(token: String) {
            skipBlank(newlines = false)
            check(s.startsWith(token, i)) { "Expected $token" }
            i += token.length
        }

        /** Skips spaces, tabs and comments, and line ends too when [newlines] is set. */
        private fun skipBlank(newlines: Boolean) {
            while (i < s.length) {
                when (s[i]) {
                    ' ', '\t', '\r' -> i++
                    '#' -> while (i < s.length && s[i] != '\n') i++
                    '\n' -> if (newlines) { i++; line++ } else return
                    else -> return
                }
            }
        }
    }
}
