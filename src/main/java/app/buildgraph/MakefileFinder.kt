package app.buildgraph

/** Finds the automake inputs of the autotools project in [dir]. */
class MakefileFinder(private val dir: String) {
    /** Every automake input in [dir] and below it. */
    fun find(workspace: CargoWorkspace): List<String> =
        workspace.filesUnder(dir).filter { it.substringAfterLast('/') in fileNames() }.toList()

    companion object {
        /** The names of the automake inputs. */
        fun fileNames(): List<String> = listOf("Makefile.am")

        /** Whether [path] sits beside a `configure.ac` (or the older `configure.in`). */
        fun isRootMakefile(path: String, workspace: CargoWorkspace): Boolean {
            val dir = CargoWorkspace.parentDir(path)
            return listOf("configure.ac", "configure.in").any { workspace.containsFile(CargoWorkspace.joinPath(dir, it)) }
        }
    }
}
