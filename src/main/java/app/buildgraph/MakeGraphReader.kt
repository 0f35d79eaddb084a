/*
 * Reads each makefile the workspace finds as its own project. Every distinct target name is a
 * module, and each prerequisite that is also a target name becomes an edge from the target to that
 * prerequisite. Files that can't be read or parsed are skipped, as are trivial ones.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead

internal class MakeGraphReader : ProjectReader {

    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val projects = mutableListOf<ProjectRead>()
        workspace.findByName(*makefileNames).forEach { makefile ->
            val text = workspace.readFile(makefile) ?: return@forEach
            // runCatching turns a parse failure into skipping this file, so one bad makefile
            // doesn't stop the rest.
            val targets = runCatching { MakeParser.parse(StarlarkSource.parse("make", text)) }
                .getOrNull()
                ?: return@forEach
            val dir = CargoWorkspace.parentDir(makefile)
            val names = targets.map { it.name }.toSet()
            // Repeated rules for one name give a single module, but edges come from every rule.
            val modules = targets.distinctBy { it.name }.map { ModuleRead(it.name, it.name, dir, makefile) }
            val edges = mutableListOf<EdgeRead>()
            targets.forEach { target ->
                target.prerequisites.forEach { prerequisite ->
                    if (prerequisite in names && prerequisite != target.name) {
                        edges.add(
                            EdgeRead(
                                from = target.name,
                                to = prerequisite,
                                kind = "prerequisite",
                                scope = "main",
                                exposed = false,
                                file = makefile,
                                line = target.line,
                            ),
                        )
                    }
                }
            }
            // Drops files with no targets, or with a single target and no edges. Two unconnected
            // targets are still kept.
            if (modules.size < 2 && edges.isEmpty()) return@forEach
            // A makefile at the workspace root falls back to the root folder name, then to
            // "Makefile".
            val name = dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Makefile" }
            projects.add(
                ProjectRead(
                    kind = "make",
                    label = "Makefile",
                    icon = "make",
                    name = name,
                    dir = dir,
                    manifest = makefile,
                    modules = modules,
                    edges = edges.distinct(),
                ),
            )
        }
        return projects
    }

    private companion object {
        val makefileNames = arrayOf("GNUmakefile", "makefile", "Makefile")
    }
}
