/*
 * Builds a module graph for each autotools project in a workspace from its makefiles. listProjects
 * passes each root makefile's directory to readProject, which parses the makefiles beneath it,
 * turns names listed in target variables into products, and links products through their _LDADD
 * and _LIBADD variables. Only link targets that normalizeTargetPath resolves to a known product
 * key become edges.
 */
package com.altatix.buildgraph.read

import com.altatix.sourceparser.make.MakeAssignment
import app.buildgraph.CargoWorkspace
import app.buildgraph.MakefileFinder
import app.buildgraph.MakefileParser
import app.buildgraph.ProjectReader

/** Module graph for autotools projects, derived from the target declarations in their makefiles. */
class AutotoolsGraphReader : ProjectReader {
    /**
     * One build target; key is its path relative to the project directory, and program is true
     * only for _PROGRAMS entries.
     */
    private data class Product(
        val key: String,
        val name: String,
        val makefile: String,
        val line: Int,
        val program: Boolean,
    )

    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val makefiles =
            workspace.files.filter {
                it.substringAfterLast('/') in MakefileFinder.fileNames() && MakefileFinder.isRootMakefile(it, workspace)
            }
        /**
         * Several root makefiles in one directory still yield a single project.
         */
        return makefiles
            .map { CargoWorkspace.parentDir(it) }
            .distinct()
            .mapNotNull { readProject(workspace, it) }
    }

    private fun readProject(
        workspace: CargoWorkspace,
        path: String,
    ): ProjectRead? {
        val parsed: List<Pair<String, List<MakeAssignment>>> =
            MakefileFinder(path)
                .find(workspace)
                .mapNotNull { file ->
                    val text = workspace.readFile(file) ?: return@mapNotNull null
                    // A makefile that cannot be read or fails to parse is skipped rather than
                    // aborting the whole project.
                    val assignments = runCatching { MakefileParser.parse(text) }.getOrNull() ?: return@mapNotNull null
                    // Assignments using != are dropped, since their values come from running a
                    // shell command.
                    file to assignments.filter { it.operator != "!=" }
                }
        val products =
            parsed
                .flatMap { (file, assignments) ->
                    val dir = relativePath(path, CargoWorkspace.parentDir(file))
                    assignments
                        .filter { a -> targetSuffixes.any { a.name.endsWith(it) } }
                        .flatMap { a ->
                            a.words
                                .map { it.removeSuffix("\$(EXEEXT)") }
                                .filter { it.isNotEmpty() && '$' !in it && '@' !in it }
                                .map { name -> Product(CargoWorkspace.joinPath(dir, name), name, file, a.line, a.name.endsWith("_PROGRAMS")) }
                        }
                }.distinctBy { it.key }
        val byKey = products.associateBy { it.key }
        val edges =
            parsed.flatMap { (file, assignments) ->
                val dir = relativePath(path, CargoWorkspace.parentDir(file))
                products.filter { it.makefile == file }.flatMap { product ->
                    val variable = product.name.replace(Regex("[^A-Za-z0-9@_]"), "_")
                    assignments
                        .filter { it.name == "${variable}_LDADD" || it.name == "${variable}_LIBADD" }
                        .flatMap { a ->
                            a.words
                                .mapNotNull { normalizeTargetPath(dir, it)?.let(byKey::get) }
                                .filter { it.key != product.key }
                                .map { target -> EdgeRead(product.key, target.key, a.name.substringAfterLast('_'), "main", false, file, a.line) }
                        }
                }
            }
        // A lone product with no links is not reported as a project.
        if (products.size < 2 && edges.isEmpty()) return null
        val modules = products.map { ModuleRead(it.key, it.key, CargoWorkspace.parentDir(it.makefile), it.makefile, it.program) }
        // Takes the first makefile name, in MakefileFinder order, that exists in the project
        // directory.
        val candidate = MakefileFinder.fileNames().map { CargoWorkspace.joinPath(path, it) }.first(workspace::containsFile)
        return ProjectRead(
            "autotools",
            "Autotools project",
            "autotools",
            path.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Autotools" },
            path,
            candidate,
            modules,
            edges.distinct(),
        )
    }

    /**
     * Base "pkg" and path "pkg/src" give "src"; an empty base leaves the path unchanged.
     */
    private fun relativePath(base: String, path: String): String = if (base.isEmpty()) path else path.removePrefix(base).removePrefix("/")

    /** Resolves a linked target against the makefile's directory; null if it cannot be resolved statically. */
    private fun normalizeTargetPath(
        dir: String,
        target: String,
    ): String? {
        val joined =
            when {
                // Top-level variables make the rest relative to the project root, so
                // $(top_builddir)/lib/libfoo.la gives lib/libfoo.la, while build and source
                // directory variables resolve against the makefile's own directory.
                topDirVars.any(target::startsWith) -> target.removePrefix(topDirVars.first(target::startsWith))
                dirVars.any(target::startsWith) -> CargoWorkspace.joinPath(dir, target.removePrefix(dirVars.first(target::startsWith)))
                // Linker flags such as -lm and any other variable reference cannot name a product.
                target.startsWith("-") || '$' in target -> return null
                else -> CargoWorkspace.joinPath(dir, target)
            }
        if ('$' in joined) return null
        val parts = mutableListOf<String>()
        // Collapses . and .. segments, so src/app/../lib/libfoo.la becomes src/lib/libfoo.la; a ..
        // that would climb above the project root yields null.
        for (part in joined.split('/')) when (part) {
            "", "." -> Unit
            ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex) else return null
            else -> parts += part
        }
        return parts.joinToString("/")
    }

    private companion object {
        /**
         * Only _PROGRAMS marks a product as a program.
         */
        val targetSuffixes = listOf("_PROGRAMS", "_LIBRARIES", "_LTLIBRARIES")
        val topDirVars = dirPrefixes("top_builddir", "top_srcdir", "abs_top_builddir", "abs_top_srcdir")
        val dirVars = dirPrefixes("builddir", "srcdir", "abs_builddir", "abs_srcdir")

        /** Both `$(name)/` and `${name}/` spellings of each variable. */
        fun dirPrefixes(vararg names: String): List<String> = names.flatMap { listOf("\$($it)/", "\${$it}/") }
    }
}
