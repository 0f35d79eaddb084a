package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.projectmodel.swift.SwiftPackageManifest

/**
 * Reads a Swift package — a directory with `Package.swift` — into a project
 * with one module per target and one edge per dependency on a sibling target
 * of the same package. Dependencies on other packages are not edges.
 */
class SwiftGraphReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> = workspace
        .findByName("Package.swift")
        .mapNotNull { path ->
            val text = workspace.readFile(path) ?: return@mapNotNull null
            // A manifest that fails to parse is skipped instead of aborting the whole listing.
            val manifest = runCatching { SwiftPackageManifest.parse(text) }
                .getOrNull() ?: return@mapNotNull null
            val dir = CargoWorkspace.parentDir(path)
            val targetNames = manifest.targets.map { it.name }.toSet()
            val modules = manifest.targets.map { target ->
                ModuleRead(
                    key = target.name,
                    name = target.name,
                    dir = dir,
                    manifest = path,
                    application = target.kind == "executableTarget",
                )
            }
            // Only dependencies that have no package name and match a target declared here become
            // edges, and self-dependencies are dropped. The edge scope follows the depending
            // target, so edges out of a test target are "test".
            val edges = manifest.targets.flatMap { target ->
                target.dependencies.mapNotNull { dependency ->
                    if (dependency.packageName != null || dependency.name !in targetNames) return@mapNotNull null
                    if (dependency.name == target.name) return@mapNotNull null
                    val scope = if (target.kind == "testTarget") "test" else "main"
                    EdgeRead(
                        from = target.name,
                        to = dependency.name,
                        kind = "dependencies",
                        scope = scope,
                        exposed = false,
                        file = path,
                        line = dependency.line,
                    )
                }
            }
            // A single target without any edges is not a graph.
            if (modules.size < 2 && edges.isEmpty()) return@mapNotNull null
            // Falls back to the last segment of the manifest's directory, so "libs/Core" gives
            // "Core". A manifest at the workspace root has an empty dir and takes the root
            // folder's name instead.
            val name = manifest.name ?: dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Swift package" }
            ProjectRead(
                kind = "swift",
                label = "Swift package",
                icon = "swift",
                name = name,
                dir = dir,
                manifest = path,
                modules = modules,
                edges = edges.distinct(),
            )
        }
}
