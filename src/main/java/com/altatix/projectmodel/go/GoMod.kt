package com.altatix.projectmodel.go

/**
 * The directives of a `go.mod` file, or of a `go.work` file when [isWork] is set. Both files share
 * one syntax: a directive is a verb and its words on one line, or a verb followed by a `( ... )`
 * block holding one directive per line. `//` comments are dropped and quoted words unquoted.
 */
class GoMod(text: String, private val isWork: Boolean = false) {
    /** One directive: its words after the verb, and the 1-based line they stand on. */
    class Directive(val words: List<String>, val line: Int)

    private val directives: List<Pair<String, Directive>> = parse(text)

    /** The path of the `module` directive; a `go.work` names no module, so it gives null. */
    fun modulePath(): String? =
        if (isWork) null else directives(MODULE).firstOrNull()?.words?.firstOrNull()

    /** Every directive with the verb [name], in file order, blocks unfolded. */
    fun directives(name: String): List<Directive> =
        directives.filter { it.first == name }.map { it.second }

    private companion object {
        const val MODULE = "module"

        fun parse(text: String): List<Pair<String, Directive>> {
            val result = ArrayList<Pair<String, Directive>>()
            // The verb of the block being read, null outside a block.
            var block: String? = null
            text.lines().forEachIndexed { index, raw ->
                val words = words(raw)
                val line = index + 1
                if (words.isEmpty()) return@forEachIndexed
                val current = block
                if (current != null) {
                    if (words == listOf(")")) block = null else result += current to Directive(words, line)
                } else if (words.size == 2 && words[1] == "(") {
                    block = words[0]
                } else if (words.size == 3 && words[1] == "(" && words[2] == ")") {
                    // An empty block such as "require ()" holds no directive.
                } else {
                    result += words[0] to Directive(words.drop(1), line)
                }
            }
            return result
        }

        /** The words of one line: `(`, `)` and `=>` stand alone, "..." and `...` are unquoted. */
        fun words(line: String): List<String> {
            val words = ArrayList<String>()
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    c.isWhitespace() -> i++
                    line.startsWith("//", i) -> break
                    c == '(' || c == ')' -> { words += c.toString(); i++ }
                    line.startsWith("=>", i) -> { words += "=>"; i += 2 }
                    c == '"' -> {
                        val out = StringBuilder()
                        i++
                        while (i < line.length && line[i] != '"') {
                            if (line[i] == '\\' && i + 1 < line.length) i++
                            out.append(line[i++])
                        }
                        words += out.toString()
                        i++
                    }
                    c == '`' -> {
                        val end = line.indexOf('`', i + 1).let { if (it < 0) line.length else it }
                        words += line.substring(i + 1, end)
                        i = end + 1
                    }
                    else -> {
                        val start = i
                        while (i < line.length && !line[i].isWhitespace() && line[i] !in "()\"`" &&
                            !line.startsWith("//", i) && !line.startsWith("=>", i)
                        ) i++
                        words += line.substring(start, i)
                    }
                }
            }
            return words
        }
    }
}
