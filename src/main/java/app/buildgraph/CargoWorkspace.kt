package app.buildgraph

import java.nio.file.Files
import java.nio.file.Path

/**
 * In-memory view of a cargo tree: every given file except those inside
 * ignored directories.
 */
class CargoWorkspace(val root: Path, paths: List<String>) {

    /**
     * Only directory segments are checked, so a file that is itself named like an ignored
     * directory is still kept.
     */
    val files: List<String> =
        paths.filter { p -> p.split('/').dropLast(1).none { s -> s in IGNORED_DIRS } }

    private val fileSet = files.toHashSet()

    fun containsFile(path: String) = path in fileSet

    /** Files whose name is one of [names], excluding paths rejected by [PathExclusions]. */
    fun findByName(vararg names: String): List<String> =
        files.filter { p -> p.substringAfterLast('/') in names && !PathExclusions.isExcluded(p) }

    /** Files under [dir] (the whole tree when [dir] is empty). */
    fun filesUnder(dir: String): Sequence<String> =
        if (dir.isEmpty()) files.asSequence() else files.asSequence().filter { isUnderDir(dir, it) }

    fun readFile(path: String): String? {
        if (path !in fileSet) return null
        return try {
            val target = root.resolve(path).normalize()
            // After normalization, a path that climbs out of root is rejected, as are non-regular
            // files and files over 1 MiB (1048576 bytes).
            if (target.startsWith(root) && Files.isRegularFile(target) && Files.size(target) <= 1024 * 1024)
                Files.readString(target)
            else null
        } catch (_: Exception) {
            // Any read or decoding failure gives null, the same as an unknown path.
            null
        }
    }

    /**
     * The trailing slash stops "src" from matching "srcx/a.rs".
     */
    private fun isUnderDir(dir: String, path: String) = path.startsWith("$dir/")

    companion object {

        private val IGNORED_DIRS = setOf(
            "node_modules", ".git", ".gradle", ".venv", "venv",
            "__pycache__", ".next", ".nuxt", ".turbo", ".svelte-kit", ".yarn"
        )

        // A top-level file gives "".
        fun parentDir(path: String): String = path.substringBeforeLast('/', "")

        fun joinPath(base: String, rel: String): String =
            if (base.isEmpty()) rel else "$base/$rel"

        /** [base]-relative path → tree-relative; null when it climbs above the tree root. */
        fun normalizePath(base: String, rel: String): String? {
            val out = ArrayList<String>()
            // A rel starting with "/" ignores base. For example, base "a" with "./b/../c" gives
            // "a/c", and "../../b" gives null.
            val full = if (rel.startsWith("/")) rel else joinPath(base, rel)
            for (s in full.split('/')) {
                when (s) {
                    "", "." -> {}
                    ".." -> if (out.isEmpty()) return null else out.removeAt(out.size - 1)
                    else -> out.add(s)
                }
            }
            return out.joinToString("/")
        }
    }
}
