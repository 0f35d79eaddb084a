/*
 * Turns each readable, parseable project.yml in the workspace into one ProjectRead whose modules
 * are the spec's targets. Modules come first from target types. Then each target's dependencies
 * list is walked: a target named in the same spec becomes an EdgeRead, and any other named target
 * becomes an UnreadRead. The companion check tests one directory for a spec with targets without
 * building any reads.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.buildgraph.read.XcodeGenSpec

/**
 * Reads XcodeGen project.yml specs into ProjectReads. A dependency on a target of the
 * same spec becomes an edge; a reference to any other target is reported as unread.
 */
class XcodeGenReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> =
        workspace.findByName("project.yml").mapNotNull { specPath ->
            val text = workspace.readFile(specPath) ?: return@mapNotNull null
            // A spec that parseProject cannot read is dropped. A null rawName is allowed and is
            // resolved at the naming fallback.
            val (rawName, specTargets) = XcodeGenSpec.parseProject(text) ?: return@mapNotNull null
            val workDir = CargoWorkspace.parentDir(specPath)
            // Built before the edges so a dependency can resolve to a target declared later in the
            // spec.
            val targetNames = specTargets.map { it.name }.toSet()
            val modules = specTargets.map { t ->
                val type = t.spec["type"]?.toString() ?: ""
                ModuleRead(
                    key = t.name,
                    name = t.name,
                    dir = workDir,
                    manifest = specPath,
                    application = type == "application" || type.startsWith("app-extension") || type == "tool",
                )
            }
            // Filled as a side effect inside the flatMap below, so it is complete only once edges
            // has been built.
            val unread = mutableListOf<UnreadRead>()
            val edges = specTargets.flatMap { t ->
                val type = t.spec["type"]?.toString() ?: ""
                // Only test bundle types give the scope "test". Every other type, including a
                // missing one, gives "main".
                val isTest = type.startsWith("bundle.unit-test") || type.startsWith("bundle.ui-testing")
                val deps = (t.spec["dependencies"] as? List<*>) ?: emptyList<Any?>()
                deps.mapNotNull { dep ->
                    val depMap = dep as? Map<*, *> ?: return@mapNotNull null
                    // Entries that are not maps or have no target key give neither an edge nor an
                    // unread entry.
                    val to = depMap["target"]?.toString() ?: return@mapNotNull null
                    // A target depending on itself is dropped silently.
                    if (to == t.name) return@mapNotNull null
                    if (to in targetNames) {
                        EdgeRead(
                            from = t.name, to = to, kind = "target",
                            scope = if (isTest) "test" else "main",
                            exposed = false, file = specPath, line = t.line,
                        )
                    } else {
                        // For example, "Shared/Core" contains '/' and so gets the other-project
                        // reason, while an absent "Core" gets the no-target reason.
                        unread.add(
                            UnreadRead(
                                file = specPath, line = t.line,
                                text = "target: $to",
                                reason = if ('/' in to) {
                                    "A target of another project."
                                } else {
                                    "No target $to is in the spec."
                                },
                            ),
                        )
                        null
                    }
                }
            }
            // A spec with fewer than two targets and no edges is skipped.
            if (modules.size < 2 && edges.isEmpty()) return@mapNotNull null
            // With rawName null, workDir "ios/App" gives "App". A root-level spec falls back to
            // the workspace root's name, or "Xcode".
            val name = rawName ?: workDir.substringAfterLast('/').ifEmpty {
                workspace.root.fileName?.toString() ?: "Xcode"
            }
            // Edges are deduplicated by equality, but unread entries keep repeats.
            ProjectRead(
                kind = "xcode",
                label = "XcodeGen project",
                icon = "xcode",
                name = name,
                dir = workDir,
                manifest = specPath,
                modules = modules,
                edges = edges.distinct(),
                unread = unread,
            )
        }

    companion object {
        /** Whether [dir] has a readable project.yml for which XcodeGenSpec.hasTargets holds. */
        fun hasProjectSpec(workspace: CargoWorkspace, dir: String): Boolean {
            val text = workspace.readFile(CargoWorkspace.joinPath(dir, "project.yml"))
            return text != null && XcodeGenSpec.hasTargets(text)
        }
    }
}
