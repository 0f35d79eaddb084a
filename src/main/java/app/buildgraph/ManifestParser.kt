package app.buildgraph

import com.altatix.projectmodel.gradle.GradleProjectDep

/**
 * Reads the project dependencies of a Gradle build file, Kotlin DSL or Groovy. A dependency is a
 * `project(...)` call or a `projects.x` accessor given to a configuration (`implementation(...)`,
 * Groovy `implementation project(...)`, `add("implementation", ...)`, through `platform(...)` and
 * the like) inside a `dependencies` block. Comments and the text of strings are not read.
 */
object ManifestParser {
    /** The project dependencies of one build file, in file order. */
    class GradleManifest(val projects: List<GradleProjectDep>)

    fun parse(path: String, text: String): GradleManifest {
        val code = withoutComments(text)
        val references = (PROJECT_CALL.findAll(code) + ACCESSOR.findAll(code)).sortedBy { it.range.first }.toList()
        val lineStarts = listOf(0) + code.indices.filter { code[it] == '\n' }.map { it + 1 }
        val projects = ArrayList<GradleProjectDep>()
        // The headers of the blocks around the current position, innermost last.
        val blocks = ArrayList<String>()
        var statementStart = 0
        var lastLine = ""
        var next = 0
        var i = 0
        while (i < code.length) {
            // References skipped inside strings are dropped.
            while (next < references.size && references[next].range.first < i) next++
            if (next < references.size && references[next].range.first == i) {
                readDependency(code, references[next], blocks)?.let { (configuration, dependency) ->
                    val line = lineStarts.binarySearch(i).let { if (it >= 0) it + 1 else -it - 1 }
                    val test = blocks.any { TEST.containsMatchIn(it) }
                    projects += GradleProjectDep(configuration, dependency.path, dependency.accessor, dependency.raw, line, test)
                }
            }
            when (code[i]) {
                '"', '\'' -> { i = stringEnd(code, i); continue }
                '\n' -> {
                    code.substring(statementStart, i).takeIf { it.isNotBlank() }?.let { lastLine = it.trim() }
                    statementStart = i + 1
                }
                ';' -> statementStart = i + 1
                // A brace on a line of its own belongs to the line before it.
                '{' -> {
                    blocks += code.substring(statementStart, i).trim().ifEmpty { lastLine }
                    statementStart = i + 1
                    lastLine = ""
                }
                '}' -> {
                    blocks.removeLastOrNull()
                    statementStart = i + 1
                }
            }
            i++
        }
        return GradleManifest(projects)
    }

    private class Reference(val path: String?, val accessor: String?, val raw: String)

    /**
     * The configuration and the project named at [match], or null when it is no dependency: outside
     * a `dependencies` block, not given to a configuration, or `project()` (the project itself).
     */
    private fun readDependency(code: String, match: MatchResult, blocks: List<String>): Pair<String, Reference>? {
        if (blocks.none { DEPENDENCIES.containsMatchIn(it) }) return null
        val before = code.substring(maxOf(0, match.range.first - 200), match.range.first)
        val configuration = (ADD.find(before) ?: CONFIGURATION.find(before))?.groups?.get("name")?.value ?: return null
        if (match.value.startsWith("projects")) return configuration to Reference(null, match.value, match.value)
        val open = match.range.last
        val close = closingParen(code, open)
        val arguments = code.substring(open + 1, close)
        if (arguments.isBlank()) return null
        val path = (NAMED_PATH.find(arguments) ?: FIRST_PATH.find(arguments))?.groups?.get("path")?.value
        return configuration to Reference(path, null, code.substring(match.range.first, minOf(close + 1, code.length)).trim())
    }

    /** The index of the `)` closing the `(` at [open], or the end of the text when it is not closed. */
    private fun closingParen(code: String, open: Int): Int {
        var depth = 0
        var i = open
        while (i < code.length) {
            when (code[i]) {
                '"', '\'' -> { i = stringEnd(code, i); continue }
                '(' -> depth++
                ')' -> if (--depth == 0) return i
            }
            i++
        }
        return code.length
    }

    /** The index just past the string that opens at [start]; a one-line string not closed ends with its line. */
    private fun stringEnd(code: String, start: Int): Int {
        val quotes = code[start].toString().repeat(3)
        if (code.startsWith(quotes, start)) {
            val end = code.indexOf(quotes, start + 3)
            return if (end < 0) code.length else end + 3
        }
        var i = start + 1
        while (i < code.length) {
            when (code[i]) {
                '\\' -> i++
                code[start] -> return i + 1
                '\n' -> return i
            }
            i++
        }
        return code.length
    }

    /** [text] with its `//` and `/* */` comments blanked out; strings, lines and offsets are kept. */
    internal fun withoutComments(text: String): String {
        val out = StringBuilder(text)
        var i = 0
        while (i < text.length) {
            val end = when {
                text[i] == '"' || text[i] == '\'' -> { i = stringEnd(text, i); continue }
                text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it }
                text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                else -> { i++; continue }
            }
            for (k in i until end) if (out[k] != '\n') out.setCharAt(k, ' ')
            i = end
        }
        return out.toString()
    }

    private val PROJECT_CALL = Regex("""(?<![\w.])project\s*\(""")
    private val ACCESSOR = Regex("""(?<![\w.])projects(\.[A-Za-z_]\w*)+""")
    /** Calls such as `platform(...)` that wrap the project inside the configuration's call. */
    private const val WRAPPERS = """(?:(?:platform|enforcedPlatform|testFixtures)\s*(?:\(\s*|[ \t]+))*$"""
    private val ADD = Regex("""(?<![\w.])add\s*\(\s*["'](?<name>\w+)["']\s*,\s*$WRAPPERS""")
    private val CONFIGURATION = Regex("""(?<![\w.])(["']?)(?<name>[A-Za-z_]\w*)\1\s*(?:\(\s*|[ \t]+)$WRAPPERS""")
    private val NAMED_PATH = Regex("""(?:^|,)\s*path\s*[:=]\s*(["'])(?<path>[^"'$]*)\1\s*(?:,|$)""")
    private val FIRST_PATH = Regex("""^\s*(["'])(?<path>[^"'$]*)\1\s*(?:,|$)""")
    private val DEPENDENCIES = Regex("""(?:^|[.\s])dependencies$""")
    /** "test" as a word or the start of one, or "Test" in camel case: `testing`, `jvmTest`, not `latest`. */
    private val TEST = Regex("""(?<![A-Za-z])test|Test""")
}
