/*
 * For each Gradle settings file the workspace finds outside any buildSrc directory, builds one
 * project graph. The settings give the root name, a structure scan under the settings directory
 * gives the subprojects, and each module's build script is parsed for project dependencies. Each
 * dependency is matched by project path first and by accessor second. A match becomes an edge, and
 * a miss becomes an unread entry with a reason.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.projectmodel.gradle.GradleProjectDep
import com.altatix.projectmodel.gradle.GradleSettings

internal class GradleGraphReader : ProjectReader {

    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> =
        workspace.findByName(*settingsFileNames.toTypedArray())
            .filterNot { it.split('/').contains("buildSrc") }
            .mapNotNull { readProject(workspace, it) }

    private fun readProject(workspace: CargoWorkspace, settingsPath: String): ProjectRead? {
        val dir = CargoWorkspace.parentDir(settingsPath)
        val text = workspace.readFile(settingsPath) ?: return null
        // The name comes from the settings when they declare one. Otherwise it is the last segment
        // of the settings directory; an empty directory means the settings sit at the workspace
        // root, so the root folder name is used, then "Gradle build".
        val rootName = GradleSettings.parse(settingsPath, text).rootProjectName
            ?: dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Gradle build" }

        // A subproject with no build script gets no module, so a dependency on it becomes unread.
        val modules = StructureScanner.scan(workspace.root, workspace.files, dir).mapNotNull { project ->
            val buildFile = findBuildFile(workspace, project.dir) ?: return@mapNotNull null
            ModuleRead(project.path, project.name, project.dir, buildFile, project.application)
        }

        val rootBuildFile = findBuildFile(workspace, dir)
        // The root module takes the key ":" and exists only if the settings directory has a build
        // script.
        val root = rootBuildFile?.let { ModuleRead(":", rootName, dir, it) }
        val allModules = listOfNotNull(root) + modules

        // With duplicate keys, associateBy keeps the last module.
        val byKey = allModules.associateBy { it.key }
        // The root is left out because toAccessor(":") would give just "projects.".
        val byAccessor = allModules.filter { it.key != ":" }
            .associateBy { toAccessor(it.key) }

        val edges = mutableListOf<EdgeRead>()
        val unreadDeps = mutableListOf<UnreadRead>()
        allModules.forEach { module ->
            val manifest = workspace.readFile(module.manifest) ?: return@forEach
            val parsed = ManifestParser.parse(module.manifest, manifest)
            parsed.projects.forEach { dependency ->
                val target = dependency.path?.let(byKey::get)
                    ?: dependency.accessor?.let(byAccessor::get)
                // An unmatched dependency is recorded and skipped. It never becomes an edge.
                if (target == null) {
                    unreadDeps.add(
                        UnreadRead(
                            file = module.manifest,
                            line = dependency.line,
                            text = dependency.raw,
                            reason = describeUnread(dependency),
                        ),
                    )
                    return@forEach
                }
                // A dependency on the module itself is dropped silently, as neither an edge nor an
                // unread entry.
                if (target.key == module.key) return@forEach
                val scope = ScopeRules.classifyScope(dependency.configuration, dependency.test)
                edges.add(
                    EdgeRead(
                        from = module.key,
                        to = target.key,
                        kind = dependency.configuration,
                        scope = scope,
                        exposed = ScopeRules.isApiModule(dependency.configuration, scope),
                        file = module.manifest,
                        line = dependency.line,
                    ),
                )
            }
        }

        val edgeKeys = edges.flatMap { listOf(it.from, it.to) }.toSet()
        // Only the root can be dropped, and only when no edge touches it. Subprojects stay even
        // without edges.
        val kept = allModules.filterNot { it.key == ":" && it.key !in edgeKeys }
        // For example, a build whose only module is an unconnected root yields no project.
        if (kept.isEmpty()) return null
        return ProjectRead(
            kind = "gradle",
            label = "Gradle",
            icon = "gradle",
            name = rootName,
            dir = dir,
            manifest = settingsPath,
            modules = kept,
            edges = edges.distinct(),
            unread = unreadDeps,
        )
    }

    /**
     * Checks run in the same order as the lookup: path, then accessor, then neither.
     */
    private fun describeUnread(dependency: GradleProjectDep): String =
        when {
            dependency.path != null -> "No project of this build is at ${dependency.path}."
            dependency.accessor != null -> "No project of this build has the accessor ${dependency.accessor}."
            else -> "The project is named by code, which is not run to read the graph."
        }

    private fun findBuildFile(workspace: CargoWorkspace, dir: String): String? =
        buildFileNames.map { CargoWorkspace.joinPath(dir, it) }.firstOrNull(workspace::containsFile)

    /**
     * toAccessor(":core-utils:my_lib") trims the colons and splits the path into "core-utils" and
     * "my_lib". It camel-cases each segment on '-' and '_' and gives "projects.coreUtils.myLib".
     */
    companion object {
        private val settingsFileNames = listOf("settings.gradle.kts", "settings.gradle")
        private val buildFileNames = listOf("build.gradle.kts", "build.gradle")

        /** A root-relative Gradle project path in its project accessor form. */
        fun toAccessor(name: String): String =
            "projects." + name.trim(':').split(':').joinToString(".") { segment ->
                segment.split('-', '_')
                    .filter(String::isNotEmpty)
                    .mapIndexed { index, part ->
                        if (index == 0) part.replaceFirstChar(Char::lowercase) else part.replaceFirstChar(Char::uppercase)
                    }
                    .joinToString("")
            }
    }
}
