/*
 * Groups the Go modules of a workspace into build-graph projects. listProjects first maps every
 * readable go.mod by path. It then builds one project per go.work from its use directives, and
 * next one project per remaining go.mod whose relative replace directives reach other local
 * modules. Every go.mod not yet claimed is read on its own through GoModuleReader. Each stage
 * filters out manifests claimed by earlier stages, and buildProject turns a list of manifests into
 * modules and require edges.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.projectmodel.go.GoMod

class GoProjectReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        // Unreadable go.mod files are dropped; the map is keyed by manifest path, which later
        // stages use for lookups.
        val goMods =
            workspace.findByName("go.mod").mapNotNull { path ->
                workspace.readFile(path)?.let { path to GoMod(it) }
            }.toMap()

        val workProjects =
            workspace.findByName("go.work").mapNotNull { path ->
                workspace.readFile(path)?.let { readUseModules(workspace, path, GoMod(it, true), goMods) }
            }
        // Holds member go.mod paths, not go.work paths, so the later stages can filter goMods by
        // key.
        val coveredByWork = workProjects.flatMap { it.modules }.map { it.manifest }.toSet()

        // Modules outside a go.work that pull in local modules through relative replace directives
        val nestedProjects =
            goMods.filterKeys { it !in coveredByWork }.entries.mapNotNull { (path, mod) ->
                val nested =
                    parseReplaces(path, mod).mapNotNull { (_, target) ->
                        CargoWorkspace.joinPath(target, "go.mod").takeIf { it in goMods }
                    }
                // A module with no local replace target is left for the standalone stage.
                if (nested.isEmpty()) {
                    null
                } else {
                    // The outer go.mod comes first, so the project is named after it when its
                    // module line parses.
                    buildProject(workspace, path, listOf(path) + nested, goMods, unread = null)
                }
            }
        // Adds the project manifest and every member manifest, so replace targets are not read
        // again as standalone projects.
        val coveredByNested =
            coveredByWork +
                nestedProjects.flatMap { project ->
                    listOf(project.manifest) + project.modules.map { it.manifest }
                }

        val standalone =
            goMods.filterKeys { it !in coveredByNested }.entries.mapNotNull { (path, mod) ->
                GoModuleReader.readGoModule(workspace, path, mod, goMods.keys)
            }
        return workProjects + nestedProjects + standalone
    }

    private fun readUseModules(
        workspace: CargoWorkspace,
        goWorkPath: String,
        goWork: GoMod,
        goMods: Map<String, GoMod>,
    ): ProjectRead? {
        // Use paths are resolved relative to the folder holding the go.work.
        val baseDir = CargoWorkspace.parentDir(goWorkPath)
        val unread = mutableListOf<UnreadRead>()
        val dirs =
            goWork.directives("use").mapNotNull { directive ->
                val path = directive.words.firstOrNull() ?: return@mapNotNull null
                val dir = CargoWorkspace.normalizePath(baseDir, path) ?: return@mapNotNull null
                val manifest = CargoWorkspace.joinPath(dir, "go.mod")
                if (manifest in goMods) {
                    manifest
                } else {
                    // For example, "use ./api" with no api/go.mod records an entry at that
                    // directive's line; a use that resolves to the root leaves dir empty, so the
                    // message says "the folder".
                    unread +=
                        UnreadRead(
                            goWorkPath,
                            directive.line,
                            "use ${directive.words.first()}",
                            "No go.mod is in ${dir.ifEmpty { "the folder" }}.",
                        )
                    null
                }
            }
        return buildProject(workspace, goWorkPath, dirs, goMods, unread)
    }

    // Pairs of replaced module name and the local directory it is replaced with
    private fun parseReplaces(
        path: String,
        mod: GoMod,
    ): List<Pair<String, String>> {
        return mod.directives("replace").mapNotNull { directive ->
            val arrow = directive.words.indexOf("=>")
            val rhs = directive.words.getOrNull(arrow + 1) ?: return@mapNotNull null
            // Only relative paths count, so a replacement by another module path and version is
            // skipped.
            if (arrow <= 0 || (!rhs.startsWith("./") && !rhs.startsWith("../"))) return@mapNotNull null
            directive.words.first() to (CargoWorkspace.normalizePath(CargoWorkspace.parentDir(path), rhs) ?: return@mapNotNull null)
        }
    }

    private fun buildProject(
        workspace: CargoWorkspace,
        sourcePath: String,
        dirs: List<String>,
        goMods: Map<String, GoMod>,
        unread: List<UnreadRead>?,
    ): ProjectRead? {
        if (dirs.isEmpty()) return null
        val modules =
            dirs.distinct().mapNotNull { path ->
                val mod = goMods[path] ?: return@mapNotNull null
                val name = mod.modulePath() ?: return@mapNotNull null
                val dir = CargoWorkspace.parentDir(path)
                // A module is runnable when main.go sits in its folder or any .go file lies under
                // its cmd folder.
                val runnable =
                    workspace.containsFile(CargoWorkspace.joinPath(dir, "main.go")) ||
                        workspace.filesUnder(CargoWorkspace.joinPath(dir, "cmd")).any { it.endsWith(".go") }
                // The short name is the last path segment, so "example.com/app/api" gives "api".
                ModuleRead(name, name.substringAfterLast('/'), dir, path, runnable)
            }
        val byKey = modules.associateBy { it.key }
        val edges =
            modules.flatMap { source ->
                val mod = goMods.getValue(source.manifest)
                val replaced =
                    parseReplaces(source.manifest, mod).mapNotNull { (oldName, target) ->
                        oldName to (modules.firstOrNull { it.dir == target } ?: return@mapNotNull null)
                    }.toMap()
                mod.directives("require").mapNotNull { directive ->
                    val name = directive.words.firstOrNull() ?: return@mapNotNull null
                    // A require is matched first by module key, then through the replace map;
                    // requirements outside the project yield no edge.
                    val target = byKey[name] ?: replaced[name] ?: return@mapNotNull null
                    if (target.key == source.key) {
                        null
                    } else {
                        EdgeRead(
                            from = source.key,
                            to = target.key,
                            kind = "require",
                            scope = "main",
                            exposed = true,
                            file = source.manifest,
                            line = directive.line,
                        )
                    }
                }
            }
        val workFile = sourcePath.endsWith("go.work")
        return ProjectRead(
            kind = "go",
            label = if (workFile) "Go workspace" else "Go",
            icon = "go",
            name = if (workFile) CargoWorkspace.parentDir(sourcePath).substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Go workspace" } else modules.first().name,
            dir = CargoWorkspace.parentDir(sourcePath),
            manifest = sourcePath,
            modules = modules,
            edges = edges.distinct(),
            unread = unread ?: emptyList(),
        )
    }
}
