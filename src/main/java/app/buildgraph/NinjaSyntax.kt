package app.buildgraph

/**
 * Parses a `build.ninja` file into a [MesonTree] holding one `build` node per build statement.
 *
 * A `build` node has a child `rule` (the rule's name) and, for each list of paths, `outputs`
 * nodes with mode `explicit` or `implicit` (after `|`) and `dependencies` nodes with mode
 * `explicit`, `implicit` (after `|`), `order-only` (after `||`) or `validation` (after `|@`).
 * A list node spans the list's raw text, escapes such as `$ ` and `$:` included; a list broken
 * by a `$` line continuation gives one node per line. Rules, variables, pools, defaults,
 * includes, comments and the indented bindings below a statement are left out.
 */
object NinjaSyntax {
    private val BUILD = Regex("build[ \\t]")

    fun parse(text: String): MesonTree {
        val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
        fun lineAt(offset: Int) = lineStarts.binarySearch(offset).let { if (it >= 0) it + 1 else -it - 1 }

        val builds = mutableListOf<MesonNode>()
        var pos = 0
        while (pos < text.length) {
            pos = when {
                // A comment ends at its line's end: a `$` there continues nothing.
                text.startsWith("#", pos) -> endOfLine(text, pos)
                BUILD.matchesAt(text, pos) -> readBuild(text, pos, ::lineAt).let { (node, end) -> builds += node; end }
                else -> skipStatement(text, pos)
            }
        }
        return MesonTree(text, MesonNode("manifest", 0, text.length, 1, builds))
    }

    private fun endOfLine(text: String, from: Int): Int = text.indexOf('\n', from).let { if (it < 0) text.length else it + 1 }

    /** The offset after a statement that starts at [from], its `$` continuations included. */
    private fun skipStatement(text: String, from: Int): Int {
        var i = from
        while (i < text.length && text[i] != '\n') i = if (continuationAt(text, i)) text.indexOf('\n', i) + 1 else i + if (text[i] == '$') 2 else 1
        return minOf(i + 1, text.length)
    }

    private fun continuationAt(text: String, i: Int) =
        text[i] == '$' && (text.startsWith("\n", i + 1) || text.startsWith("\r\n", i + 1))

    /** Reads the build statement at [from]; returns its node and the offset after its line. */
    private fun readBuild(text: String, from: Int, lineAt: (Int) -> Int): Pair<MesonNode, Int> {
        val children = mutableListOf<MesonNode>()
        // The lists in the order they appear; `state` indexes them, and 2 is the rule's name.
        val lists = listOf("outputs" to "explicit", "outputs" to "implicit", "rule" to "", "dependencies" to "explicit",
            "dependencies" to "implicit", "dependencies" to "order-only", "dependencies" to "validation")
        var state = 0
        var segmentStart = -1
        var segmentEnd = -1
        fun flush() {
            if (segmentStart < 0) return
            val (kind, mode) = lists[state]
            children += MesonNode(kind, segmentStart, segmentEnd, lineAt(segmentStart), mode = mode)
            segmentStart = -1
        }
        fun separate(next: Int, allowedFrom: IntRange) {
            flush()
            if (state !in allowedFrom) throw IllegalArgumentException("Unexpected separator on line ${lineAt(from)}")
            state = next
        }

        var i = from + "build".length
        var end = i
        while (i < text.length && text[i] != '\n' && !text.startsWith("\r\n", i)) {
            val c = text[i]
            when {
                c == ' ' || c == '\t' -> i++
                continuationAt(text, i) -> {
                    flush()
                    i = text.indexOf('\n', i) + 1
                    while (i < text.length && (text[i] == ' ' || text[i] == '\t')) i++
                }
                text.startsWith("||", i) -> { separate(5, 3..4); i += 2; end = i }
                text.startsWith("|@", i) -> { separate(6, 3..5); i += 2; end = i }
                c == '|' -> { separate(if (state == 0) 1 else 4, if (state == 0) 0..0 else 3..3); i++; end = i }
                c == ':' -> { separate(2, 0..1); i++; end = i }
                else -> {
                    val start = i
                    while (i < text.length && text[i] !in " \t\n:|" && !text.startsWith("\r\n", i)) {
                        if (continuationAt(text, i)) break
                        i += if (text[i] == '$') 2 else 1
                    }
                    i = minOf(i, text.length)
                    end = i
                    if (state == 2) {
                        children += MesonNode("identifier", start, i, lineAt(start), field = "rule")
                        state = 3
                    } else {
                        if (segmentStart < 0) segmentStart = start
                        segmentEnd = i
                    }
                }
            }
        }
        flush()
        if (children.none { it.field == "rule" }) throw IllegalArgumentException("No rule on line ${lineAt(from)}")
        return MesonNode("build", from, end, lineAt(from), children) to endOfLine(text, i)
    }
}
