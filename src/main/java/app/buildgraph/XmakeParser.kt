package app.buildgraph

/** A `target("name")` of an xmake.lua, declared in [file] on the 1-based [line]. */
data class XmakeTarget(val name: String, val kind: String?, val deps: List<String>, val file: String, val line: Int)

/**
 * Reads the targets of an xmake project from its Lua build files. Only plain calls such as
 * `set_kind("binary")` or `add_deps "a"` are read, with their string arguments; nothing is run.
 */
object XmakeParser {
    /** Whether [path] is an `xmake.lua` with none in a folder above it. */
    fun accepts(path: String, workspace: CargoWorkspace): Boolean {
        if (path.substringAfterLast('/') != "xmake.lua") return false
        var dir = CargoWorkspace.parentDir(path)
        while (dir.isNotEmpty()) {
            dir = CargoWorkspace.parentDir(dir)
            if (workspace.containsFile(CargoWorkspace.joinPath(dir, "xmake.lua"))) return false
        }
        return true
    }

    /**
     * Each `target("x")` of [path] and of the files it reaches through `includes(...)`, with the
     * `set_kind` and `add_deps` calls that follow it until `target_end()` or the next target.
     */
    fun parseTargets(path: String, workspace: CargoWorkspace): List<XmakeTarget> {
        val targets = mutableListOf<XmakeTarget>()
        val seen = mutableSetOf<String>()
        fun read(file: String) {
            if (!seen.add(file)) return
            val text = workspace.readFile(file) ?: return
            // The index in targets of the target being described, if any.
            var current: Int? = null
            for (call in calls(text)) when (call.name) {
                "target" -> current = call.strings.firstOrNull()?.let {
                    targets.add(XmakeTarget(it, null, emptyList(), file, call.line))
                    targets.lastIndex
                }
                "target_end" -> current = null
                "set_kind" -> current?.let { targets[it] = targets[it].copy(kind = call.strings.firstOrNull()) }
                "add_deps" -> current?.let { targets[it] = targets[it].copy(deps = targets[it].deps + call.strings) }
                "includes" -> call.strings.forEach { included(CargoWorkspace.parentDir(file), it, workspace).forEach(::read) }
            }
        }
        read(path)
        return targets
    }

    /**
     * The files that `includes(argument)` in [dir] names: an `.lua` file, else the xmake.lua in
     * that folder; `*` matches within one path segment and `**` across segments.
     */
    private fun included(dir: String, argument: String, workspace: CargoWorkspace): List<String> {
        val file = if (argument.endsWith(".lua")) argument else "$argument/xmake.lua"
        val path = CargoWorkspace.normalizePath(dir, file) ?: return emptyList()
        if ('*' !in path) return listOf(path)
        val pattern = Regex(path.split("**").joinToString(".*") { part -> part.split('*').joinToString("[^/]*") { Regex.escape(it) } })
        return workspace.files.filter { pattern.matches(it) }
    }

    private class Call(val name: String, val strings: List<String>, val line: Int)

    private class Token(val text: String, val line: Int, val string: Boolean = false)

    /**
     * The calls of a plain name in [text], in document order, each with its string arguments
     * (those outside nested parentheses and tables). Method calls (`a.b()`, `a:b()`) and function
     * definitions are not calls of a plain name.
     */
    private fun calls(text: String): List<Call> {
        val tokens = tokens(text)
        return tokens.indices.mapNotNull { i ->
            val token = tokens[i]
            val previous = tokens.getOrNull(i - 1)?.takeUnless { it.string }?.text
            val next = tokens.getOrNull(i + 1)
            if (token.string || !(token.text[0].isLetter() || token.text[0] == '_') || previous in setOf(".", ":", "function") || next == null) {
                return@mapNotNull null
            }
            when {
                next.string -> Call(token.text, listOf(next.text), token.line)
                next.text == "(" -> {
                    val strings = mutableListOf<String>()
                    var depth = 0
                    for (argument in tokens.subList(i + 1, tokens.size)) {
                        if (argument.string) { if (depth == 1) strings.add(argument.text); continue }
                        if (argument.text in setOf("(", "{", "[")) depth++
                        if (argument.text in setOf(")", "}", "]")) depth--
                        if (depth == 0) break
                    }
                    Call(token.text, strings, token.line)
                }
                else -> null
            }
        }
    }

    /** Lua tokens: names and keywords, numbers, strings (their value), and punctuation; comments dropped. */
    private fun tokens(text: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var line = 1
        var i = 0
        // The level of a long bracket `[==[` starting at [at], or null when there is none.
        fun longBracket(at: Int): Int? {
            if (text.getOrNull(at) != '[') return null
            var j = at + 1
            while (text.getOrNull(j) == '=') j++
            return if (text.getOrNull(j) == '[') j - at - 1 else null
        }
        // Skips a long bracket at i, returning its content.
        fun skipLong(level: Int): String {
            val close = "]" + "=".repeat(level) + "]"
            val from = i + level + 2
            val to = text.indexOf(close, from).let { if (it < 0) text.length else it }
            i = minOf(text.length, to + close.length)
            return text.substring(from, to)
        }
        while (i < text.length) {
            val c = text[i]
            val start = line
            when {
                c == '\n' -> { line++; i++ }
                c.isWhitespace() -> i++
                text.startsWith("--", i) -> {
                    i += 2
                    val level = longBracket(i)
                    if (level != null) line += skipLong(level).count { it == '\n' }
                    else while (i < text.length && text[i] != '\n') i++
                }
                longBracket(i) != null -> {
                    // A newline right after the opening bracket is not part of the string.
                    val value = skipLong(longBracket(i)!!)
                    line += value.count { it == '\n' }
                    tokens.add(Token(value.replaceFirst(Regex("^\r?\n"), ""), start, true))
                }
                c == '"' || c == '\'' -> {
                    val value = StringBuilder()
                    i++
                    while (i < text.length && text[i] != c && text[i] != '\n') {
                        if (text[i] == '\\' && i + 1 < text.length) {
                            i++
                            value.append(when (text[i]) { 'n' -> '\n'; 't' -> '\t'; else -> text[i] })
                            if (text[i] == '\n') line++
                        } else value.append(text[i])
                        i++
                    }
                    i++
                    tokens.add(Token(value.toString(), start, true))
                }
                c.isLetterOrDigit() || c == '_' -> {
                    val from = i
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_' || c.isDigit() && text[i] == '.')) i++
                    tokens.add(Token(text.substring(from, i), start))
                }
                else -> {
                    val length = if (text.startsWith("...", i)) 3 else if (text.startsWith("..", i)) 2 else 1
                    tokens.add(Token(text.substring(i, i + length), start))
                    i += length
                }
            }
        }
        return tokens
    }
}
