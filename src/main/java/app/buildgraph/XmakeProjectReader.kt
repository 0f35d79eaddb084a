package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead

/**
 * Projects declared by an `xmake.lua`. Each target parsed from it becomes a module, and its `add_deps` on other targets of the
 * same file become edges.
 */
class XmakeProjectReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        return workspace.findByName("xmake.lua").filter { XmakeParser.accepts(it, workspace) }.mapNotNull { lua ->
            // A file that fails to parse counts as having no targets.
            val targets = runCatching { XmakeParser.parseTargets(lua, workspace) }.getOrElse { emptyList() }
            // Edges only link targets declared by this same file.
            val names = targets.map { it.name }.toSet()
            val dir = CargoWorkspace.parentDir(lua)
            val modules = targets.map { target ->
                ModuleRead(
                    key = target.name,
                    name = target.name,
                    dir = CargoWorkspace.parentDir(target.file),
                    manifest = target.file,
                    application = target.kind == "binary",
                )
            }
            // Self-dependencies and dependencies on unknown names are dropped.
            val edges = targets.flatMap { target ->
                target.deps.filter { it in names && it != target.name }.map { dep ->
                    EdgeRead(
                        from = target.name,
                        to = dep,
                        kind = "add_deps",
                        scope = "main",
                        exposed = false,
                        file = target.file,
                        line = target.line,
                    )
                }
            }
            // Require either another target or a dependency edge, not just one bare target declaration.
            if (modules.size < 2 && edges.isEmpty()) return@mapNotNull null
            // An xmake.lua at the workspace root has an empty parent directory, so the name falls
            // back to the root folder's name, then to "Xmake".
            val projectName = dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Xmake" }
            // distinct() collapses repeated add_deps of the same dependency, since they share
            // target, file and line.
            ProjectRead("xmake", "Xmake project", "xmake", projectName, dir, lua, modules, edges.distinct())
        }
    }
}
