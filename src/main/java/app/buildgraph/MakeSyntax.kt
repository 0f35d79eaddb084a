package app.buildgraph

/**
 * Parses a makefile into a [MesonTree] of its logical lines (backslash-newline continuations
 * joined, comments dropped): `rule` nodes with `targets` and `prerequisites` children holding
 * `word`s (order-only ones after `|` have mode `order-only`), a `pattern` child for a static
 * pattern rule and `recipe` children; `assignment` nodes with `name`, `operator` and `word`
 * children (a target-specific one has `targets` too); `define` blocks, `directive`s and any other
 * line as `other`.
 */
object MakeSyntax {
    private val assignmentPrefixes = setOf("export", "override", "private")
    private val directives = setOf(
        "include", "-include", "sinclude", "vpath", "ifeq", "ifneq", "ifdef", "ifndef", "else", "endif",
        "define", "endef", "undefine", "export", "unexport", "override",
    )
    private val conditionals = setOf("ifeq", "ifneq", "ifdef", "ifndef", "else", "endif")

    fun parse(text: String): MesonTree {
        val lineStarts = mutableListOf(0)
        text.forEachIndexed { i, c -> if (c == '\n') lineStarts.add(i + 1) }
        fun lineAt(offset: Int): Int = lineStarts.binarySearch(offset).let { if (it >= 0) it + 1 else -it - 1 }
        // Each continuation's backslash and newline become spaces, so offsets into the logical
        // line are offsets into the source.
        val content = StringBuilder(text)
        val nodes = mutableListOf<MesonNode>()
        var rule: Pair<MesonNode, MutableList<MesonNode>>? = null
        var define: Int? = null
        fun endRule() {
            rule?.let { (node, recipes) -> nodes.add(MesonNode("rule", node.start, recipes.lastOrNull()?.end ?: node.end, node.line, node.children() + recipes)) }
            rule = null
        }
        var start = 0
        while (start < text.length) {
            var end = start
            while (end < text.length && text[end] != '\n') {
                end++
                if (end < text.length && text[end] == '\n' && backslashes(text, end) % 2 == 1) {
                    content.setCharAt(end - 1, ' ')
                    content.setCharAt(end, ' ')
                    end++
                }
            }
            val line = lineAt(start)
            val firstWord = content.substring(start, end).trim().substringBefore(' ').substringBefore('\t')
            when {
                define != null -> if (firstWord == "endef") {
                    nodes.add(MesonNode("define", define, end, lineAt(define)))
                    define = null
                }
                text[start] == '\t' && rule != null -> rule!!.second.add(MesonNode("recipe", start, end, line))
                else -> {
                    val node = logicalLine(content, start, commentStart(content, start, end), ::lineAt)
                    when {
                        node == null -> Unit
                        // Conditionals inside a rule's recipe keep the rule open.
                        node.kind == "directive" && firstWord in conditionals -> nodes.add(node)
                        else -> {
                            endRule()
                            when {
                                node.kind == "directive" && firstWord == "define" -> define = start
                                node.kind == "rule" -> rule = node to mutableListOf()
                                else -> nodes.add(node)
                            }
                        }
                    }
                }
            }
            start = end + 1
        }
        endRule()
        define?.let { nodes.add(MesonNode("define", it, text.length, lineAt(it))) }
        nodes.sortBy { it.start }
        return MesonTree(text, MesonNode("makefile", 0, text.length, 1, nodes))
    }

    /** The number of backslashes right before [index]. */
    private fun backslashes(text: CharSequence, index: Int): Int {
        var i = index
        while (i > 0 && text[i - 1] == '\\') i--
        return index - i
    }

    /** Where a `#` not escaped by a backslash starts a comment, else [end]. */
    private fun commentStart(text: CharSequence, start: Int, end: Int): Int =
        (start until end).firstOrNull { text[it] == '#' && backslashes(text, it) % 2 == 0 } ?: end

    /** The node for one logical line between [start] and [end], null when it is blank. */
    private fun logicalLine(text: CharSequence, start: Int, end: Int, lineAt: (Int) -> Int): MesonNode? {
        val from = skipSpace(text, start, end)
        if (from == end) return null
        val line = lineAt(start)
        // `export`, `override` and `private` may come before an assignment.
        var body = from
        while (true) {
            val word = wordEnd(text, body, end)
            if (text.substring(body, word) !in assignmentPrefixes || word == end || !text[word].isWhitespace()) break
            body = skipSpace(text, word, end)
        }
        assignment(text, body, end, lineAt)?.let { return it }
        val first = text.substring(from, wordEnd(text, from, end))
        if (first in directives) return MesonNode("directive", from, end, line)
        val colon = separator(text, from, end)
        if (colon == null || text[colon] != ':') return MesonNode("other", from, end, line)
        val targets = MesonNode("targets", from, colon, line, words(text, from, colon, lineAt), "targets")
        var rest = colon + 1
        if (rest < end && text[rest] == ':') rest++
        // A target-specific variable: `target: NAME = value`.
        assignment(text, skipSpace(text, rest, end), end, lineAt)?.let {
            return MesonNode("assignment", from, end, line, listOf(targets) + it.children())
        }
        // An inline recipe follows a `;`.
        val semicolon = (rest until end).firstOrNull { text[it] == ';' && depth(text, rest, it) == 0 } ?: end
        val children = mutableListOf(targets)
        separator(text, rest, semicolon)?.takeIf { text[it] == ':' }?.let {
            children.add(MesonNode("pattern", rest, it, lineAt(rest), words(text, rest, it, lineAt), "pattern"))
            rest = it + 1
        }
        children.add(MesonNode("prerequisites", rest, semicolon, lineAt(rest), words(text, rest, semicolon, lineAt), "prerequisites"))
        if (semicolon < end) children.add(MesonNode("recipe", semicolon + 1, end, lineAt(semicolon)))
        return MesonNode("rule", from, end, line, children)
    }

    /** An assignment `NAME op value` starting at [from], else null. */
    private fun assignment(text: CharSequence, from: Int, end: Int, lineAt: (Int) -> Int): MesonNode? {
        val at = separator(text, from, end) ?: return null
        val operator = when {
            text[at] == '=' -> if (at > from && text[at - 1] in "?+!") "${text[at - 1]}=" else "="
            else -> listOf(":::=", "::=", ":=").firstOrNull { text.startsWith(it, at) } ?: return null
        }
        val opStart = if (text[at] == '=') at - operator.length + 1 else at
        val name = words(text, from, opStart, lineAt)
        if (name.size != 1) return null
        val value = opStart + operator.length
        return MesonNode(
            "assignment", from, end, lineAt(from),
            listOf(MesonNode("name", name[0].start, name[0].end, name[0].line, field = "name"), MesonNode("operator", opStart, value, lineAt(opStart), field = "operator")) +
                words(text, value, end, lineAt).map { MesonNode("word", it.start, it.end, it.line, field = "value") },
        )
    }

    /** The first `:` or `=` outside `$(...)` and `${...}`, null when there is none. */
    private fun separator(text: CharSequence, start: Int, end: Int): Int? {
        var depth = 0
        for (i in start until end) when (text[i]) {
            '(', '{' -> depth++
            ')', '}' -> if (depth > 0) depth--
            ':', '=' -> if (depth == 0 && backslashes(text, i) % 2 == 0) return i
        }
        return null
    }

    private fun depth(text: CharSequence, start: Int, at: Int): Int =
        (start until at).fold(0) { d, i -> when (text[i]) { '(', '{' -> d + 1; ')', '}' -> maxOf(0, d - 1); else -> d } }

    private fun skipSpace(text: CharSequence, start: Int, end: Int): Int {
        var i = start
        while (i < end && text[i].isWhitespace()) i++
        return i
    }

    /** Where the word starting at [start] ends: at whitespace outside references, not escaped. */
    private fun wordEnd(text: CharSequence, start: Int, end: Int): Int {
        var i = start
        var depth = 0
        while (i < end) {
            val c = text[i]
            if (c == '\\' && i + 1 < end && text[i + 1] != '\n') i++
            else if (c == '(' || c == '{') depth++
            else if ((c == ')' || c == '}') && depth > 0) depth--
            else if (c.isWhitespace() && depth == 0) break
            i++
        }
        return minOf(i, end)
    }

    /** The words between [start] and [end]; a `|` marks the later ones order-only. */
    private fun words(text: CharSequence, start: Int, end: Int, lineAt: (Int) -> Int): List<MesonNode> {
        val words = mutableListOf<MesonNode>()
        var mode: String? = null
        var i = skipSpace(text, start, end)
        while (i < end) {
            val stop = wordEnd(text, i, end)
            if (stop - i == 1 && text[i] == '|') mode = "order-only" else words.add(MesonNode("word", i, stop, lineAt(i), mode = mode))
            i = skipSpace(text, stop, end)
        }
        return words
    }
}
