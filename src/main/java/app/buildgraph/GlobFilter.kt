package app.buildgraph

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.PathMatcher

internal object GlobFilter {
    /**
     * Candidates under [path] (repo-relative, '/'-separated) whose path relative to [path]
     * matches one of [patterns] and none of the '!'-prefixed patterns or [extra].
     * The matching candidates are returned unchanged, in their original order.
     */
    fun filter(path: String, patterns: List<String>, candidates: List<String>, extra: List<String> = emptyList()): List<String> {
        // Patterns that are blank after trimming or are not valid globs are dropped, so a list
        // with only such includes matches nothing.
        val includes = patterns.filterNot { it.startsWith("!") }.mapNotNull(::toGlobMatcher)
        val excludes = (patterns.filter { it.startsWith("!") }.map { it.removePrefix("!") } + extra).mapNotNull(::toGlobMatcher)
        return candidates.filter { candidate ->
            if (candidate == path) return@filter false
            val relative = when {
                path.isEmpty() -> candidate
                // Matching on "$path/" keeps a sibling such as "lib2" out of "lib".
                candidate.startsWith("$path/") -> candidate.removePrefix("$path/")
                else -> return@filter false
            }
            val p = Path.of(relative)
            includes.any { it.matches(p) } && excludes.none { it.matches(p) }
        }
    }

    private fun toGlobMatcher(pattern: String): PathMatcher? {
        val s = pattern.trim().removePrefix("./").trimEnd('/')
        if (s.isEmpty()) return null
        return runCatching { FileSystems.getDefault().getPathMatcher("glob:$s") }.getOrNull()
    }
}
