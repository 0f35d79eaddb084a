/*
 * Turns each Tuist `Project.swift` found in the workspace into a project graph. Its targets become
 * modules and its target dependencies become edges, while dependencies that cannot be resolved are
 * recorded as unread entries instead of edges. `listProjects` drives the work and creates a
 * manifest cache that lasts for one call. That cache is shared with `resolveDependencyProject`, so
 * a file reached both directly and through a `.project` dependency is read and parsed only once.
 * Cross-project dependencies also add the other project's target as an extra module of the
 * depending project.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.projectmodel.swift.TuistDependency
import com.altatix.projectmodel.swift.TuistProject

import java.nio.file.Files

/**
 * Reads Tuist workspaces into projects — one project per `Project.swift`,
 * one module per target, one edge per resolvable target dependency (local
 * targets and targets in projects reached through `.project(path:)`).
 */
class TuistGraphReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        // Maps manifest path to parsed project; a null value records a file that was unreadable or
        // failed to parse, so it is not tried again within this call.
        val cache = HashMap<String, TuistProject?>()
        return workspace
            .findByName("Project.swift")
            .filter { path ->
                // Skip manifests under `Tuist/` and ones that sit right
                // beside an .xcodeproj.
                !"/$path".contains("/Tuist/") && !hasXcodeProject(workspace, CargoWorkspace.parentDir(path))
            }
            .mapNotNull { path ->
                val project = loadProjectCached(cache, workspace, path) ?: return@mapNotNull null
                val dir = CargoWorkspace.parentDir(path)
                val targetNames = project.targets.map { it.name }.toSet()
                // Keyed by node id; targets of other projects are added as
                // `Project/target` when a dependency reaches them.
                val modules = LinkedHashMap<String, ModuleRead>()
                // Local targets go in first, so the map's insertion order puts them ahead of any
                // `Project/target` nodes added while reading dependencies.
                for (target in project.targets) {
                    modules[target.name] = ModuleRead(
                        key = target.name,
                        name = target.name,
                        dir = dir,
                        manifest = path,
                        application = target.product in executableProducts,
                    )
                }
                // Filled as a side effect while the edges are mapped below, so it is complete only
                // after `edges` has been built.
                val unreads = mutableListOf<UnreadRead>()
                val edges = project.targets.flatMap { target ->
                    val scope = if (target.product in testProducts) "test" else "main"
                    target.dependencies.mapNotNull { dependency ->
                        val depTarget = when (dependency.kind) {
                            "target" -> dependency.name.takeIf { it in targetNames }
                                ?: run {
                                    // A `.target` dependency naming a target this manifest does
                                    // not declare is reported and yields no edge.
                                    unreads.add(
                                        UnreadRead(
                                            file = path,
                                            line = dependency.line,
                                            text = ".target(name: \"${dependency.name}\")",
                                            reason = "No target ${dependency.name} is declared in this Project.swift.",
                                        )
                                    )
                                    null
                                }
                            "project" -> {
                                // The loader reuses the same cache, so a dependency project that
                                // is also listed by `findByName` is parsed once.
                                val resolved = resolveDependencyProject(workspace, dir, dependency) { at ->
                                    loadProjectCached(cache, workspace, at)
                                }
                                if (resolved != null) {
                                    val (projectPath, depProject) = resolved
                                    // For example, a dependency on target `Core` in a project
                                    // whose declared name is `CoreKit` becomes node
                                    // `CoreKit/Core`.
                                    val depName = "${depProject.name}/${dependency.name}"
                                    // Several dependencies reaching the same foreign target share
                                    // one module; it is never marked as an application.
                                    if (depName !in modules) modules[depName] = ModuleRead(
                                        key = depName,
                                        name = depName,
                                        dir = CargoWorkspace.parentDir(projectPath),
                                        manifest = projectPath,
                                        application = false,
                                    )
                                    depName
                                } else {
                                    // Reached for a missing path, a path that does not normalize,
                                    // an unreadable or unparseable manifest, or a project lacking
                                    // the named target.
                                    unreads.add(
                                        UnreadRead(
                                            file = path,
                                            line = dependency.line,
                                            text = ".project(target: \"${dependency.name}\")",
                                            reason = "No Project.swift at ${dependency.path ?: "that path"} declares a target ${dependency.name}.",
                                        )
                                    )
                                    null
                                }
                            }
                            // Other dependency kinds are not edges.
                            else -> null
                        }
                        // Drops unresolved dependencies and a target depending on itself.
                        if (depTarget == null || depTarget == target.name) return@mapNotNull null
                        // The edge kind is the dependency kind, so it is either "target" or
                        // "project".
                        EdgeRead(
                            from = target.name,
                            to = depTarget,
                            kind = dependency.kind,
                            scope = scope,
                            exposed = false,
                            file = path,
                            line = dependency.line,
                        )
                    }
                }
                // The module count includes foreign nodes, so one local target with a
                // cross-project edge still produces a project.
                if (modules.size < 2 && edges.isEmpty()) return@mapNotNull null
                ProjectRead(
                    kind = "xcode",
                    label = "Tuist project",
                    icon = "tuist",
                    name = project.name,
                    dir = dir,
                    manifest = path,
                    modules = modules.values.toList(),
                    edges = edges.distinct(),
                    unread = unreads,
                )
            }
    }

    /**
     * Follows a `.project(path:)` dependency to another file's
     * [TuistProject], which must declare the target. The path is resolved
     * from the declaring directory, or from the project root when the
     * dependency sets `fromRoot`.
     */
    private fun resolveDependencyProject(
        workspace: CargoWorkspace,
        fromDir: String,
        dependency: TuistDependency,
        loadAt: (String) -> TuistProject?,
    ): Pair<String, TuistProject>? {
        // Without a path there is nothing to follow; the caller's reason text then reads "that
        // path".
        val base = dependency.path ?: return null
        val resolved = if (dependency.fromRoot) findProjectRoot(workspace, fromDir) else fromDir
        // The relative path is applied to the chosen base directory; if `normalizePath` gives
        // null, the dependency is unresolved.
        val resolvedDir = CargoWorkspace.normalizePath(resolved, base) ?: return null
        val path = CargoWorkspace.joinPath(resolvedDir, "Project.swift")
        val project = loadAt(path) ?: return null
        // A manifest that loads but lacks the target counts as unresolved. The path is returned so
        // the caller can set the module's directory and manifest.
        return (path to project).takeIf { project.targets.any { it.name == dependency.name } }
    }

    private fun findProjectRoot(workspace: CargoWorkspace, start: String): String {
        // Walks upward from `start`, testing each directory for a root marker.
        var dir: String? = start
        while (dir != null) {
            // A directory holding files under `Tuist/` or a `.git` directory
            // marks the root.
            if (workspace.filesUnder(CargoWorkspace.joinPath(dir, "Tuist")).any() ||
                Files.isDirectory(workspace.root.resolve(CargoWorkspace.joinPath(dir, ".git")))
            ) return dir
            // The empty string is the workspace root; once it has been checked, the loop stops.
            dir = if (dir.isEmpty()) null else CargoWorkspace.parentDir(dir)
        }
        // With no marker found anywhere, the workspace root is used.
        return ""
    }

    /**
     * Counts only a `project.pbxproj` whose `.xcodeproj` sits directly in `dir`; an Xcode project
     * nested deeper does not exclude the manifest.
     */
    private fun hasXcodeProject(workspace: CargoWorkspace, dir: String): Boolean =
        workspace.filesUnder(dir).any { path ->
            path.endsWith(".xcodeproj/project.pbxproj") && CargoWorkspace.parentDir(CargoWorkspace.parentDir(path)) == dir
        }

    private companion object {
        /**
         * Targets with these products are flagged as application modules.
         */
        val executableProducts = setOf(
            "app", "commandLineTool", "appClip", "appExtension", "watch2App",
            "messagesExtension", "xpc", "systemExtension", "extensionKitExtension",
        )
        /**
         * Edges out of targets with these products get the "test" scope.
         */
        val testProducts = setOf("unitTests", "uiTests")

        fun loadProjectCached(
            cache: MutableMap<String, TuistProject?>,
            workspace: CargoWorkspace,
            path: String,
        ): TuistProject? = cache.getOrPut(path) {
            // Parse exceptions become null, and that null is cached like a successful result.
            workspace.readFile(path)?.let { text ->
                runCatching { TuistProject.parse(text) }.getOrNull()
            }
        }
    }
}
