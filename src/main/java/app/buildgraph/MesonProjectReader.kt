/*
 * Reads Meson build files from a workspace into project descriptions. listProjects picks the
 * top-level meson.build files. For each one, createProject walks the tree by following subdir
 * calls and gathers targets and link edges into a single shared ProjectCollector. Commands are
 * handled in id order, and the variable map fills as they are handled, so a reference resolves
 * only if it was defined by an earlier command or an earlier visited file. Results with fewer than
 * two targets and no edges are dropped.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead

class MesonProjectReader : ProjectReader {

    override fun listProjects(ws: CargoWorkspace): List<ProjectRead> {
        val mesonFiles = ws.findByName("meson.build")
        // Keep only build files that are not nested below another build file
        val roots = mesonFiles.filter { file ->
            val dir = CargoWorkspace.parentDir(file)
            // A file is dropped when another build file sits at the workspace root or in an
            // ancestor directory. With "a/meson.build" and "a/b/meson.build", "a/b" starts with
            // "a/", so only the first is kept; a root meson.build drops every other file.
            mesonFiles.none { other -> other != file && (
                    CargoWorkspace.parentDir(other).isEmpty() || dir.startsWith(CargoWorkspace.parentDir(other) + "/")) }
        }
        return roots.mapNotNull { createProject(ws, it) }
    }

    private fun createProject(
        ws: CargoWorkspace,
        rootBuildFile: String,
    ): ProjectRead? {
        val collector = ProjectCollector()
        // The visited set is fresh for each root but shared through the recursion, so a
        // subdirectory reached twice is read once.
        collectProjects(ws, rootBuildFile, collector, mutableSetOf())

        // Skips trees with a single target or none, unless they yield at least one edge.
        if (collector.modules.size < 2 && collector.edges.isEmpty()) return null

        val rootDir = CargoWorkspace.parentDir(rootBuildFile)
        // Uses the name from project() first, then the last segment of the root directory
        // ("libs/core" gives "core"), then the workspace root's file name, then "Meson".
        val projectName = collector.project ?: rootDir.substringAfterLast('/').ifEmpty { ws.root.fileName?.toString() ?: "Meson" }
        return ProjectRead(
            "meson",
            "Meson project",
            "meson",
            projectName,
            rootDir,
            rootBuildFile,
            collector.modules,
            collector.edges.distinct(),
        )
    }

    private class ProjectCollector {
        var project: String? = null
        val modules = mutableListOf<ModuleRead>()
        val edges = mutableListOf<EdgeRead>()
        /**
         * Maps a variable name to the target ids it stands for. A target assignment maps to that
         * target's own id, and declare_dependency maps to the ids resolved from its arguments.
         */
        val dependencies = mutableMapOf<String, Set<String>>()
    }

    private fun collectProjects(
        ws: CargoWorkspace,
        buildFile: String,
        collector: ProjectCollector,
        visited: MutableSet<String>,
    ) {
        // Returning on a repeat add stops cycles and duplicate targets.
        if (!visited.add(buildFile)) return
        val content = ws.readFile(buildFile) ?: return
        // A file that fails to parse is skipped silently, along with any subdirectories it would
        // have listed.
        val tree = runCatching { StarlarkSource.parse("meson", content) }.getOrNull() ?: return
        val baseDir = CargoWorkspace.parentDir(buildFile)
        
        // Find assignments to variables for dependency mapping
        val depAssignments = tree.root().all()
            .filter { it.isOperatorUnit() }
            .mapNotNull { node -> tree.pairCommandWithName(node) }
            .toList()

        // Keyed by the command node, giving the variable its result is assigned to.
        val variableByCommand = depAssignments.toMap()

        for (node in tree.root().all().filter { it.isNormalCommand() }.sortedBy { it.id }.toList()) {
            val nameNode = node.child("command") ?: continue
            val commandName = tree.text(nameNode) ?: continue

            when (commandName) {
                "project" -> {
                    if (collector.project == null) {
                        val projectStrings = tree.extractVariableStrings(node)
                        collector.project = projectStrings.firstOrNull()
                    }
                }
                "subdir" -> {
                    val dirName = tree.extractVariableStrings(node).firstOrNull()
                    if (dirName != null) {
                        // Recursion happens mid-loop, so the subdirectory's targets and variables
                        // exist before this file's remaining commands are handled.
                        collectProjects(ws, CargoWorkspace.joinPath(CargoWorkspace.joinPath(baseDir, dirName), "meson.build"), collector, visited)
                    }
                }
                "executable", "library", "static_library", "shared_library", "both_libraries", "shared_module" -> {
                    val name = tree.extractVariableStrings(node).firstOrNull() ?: continue
                    // Prefixing the directory keeps ids distinct across files, e.g. "src/foo".
                    val id = if (baseDir.isEmpty()) name else "$baseDir/$name"
                    collector.modules.add(ModuleRead(id, name, baseDir, buildFile, commandName == "executable"))
                    
                    variableByCommand[node]?.let { varName ->
                        collector.dependencies[varName] = setOf(id)
                    }

                    // Drops self-references so a target never gets an edge to itself.
                    val deps = resolveDependencies(tree, node, collector).filter { it != id }
                    
                    for (dep in deps) {
                        // Every edge is labelled link_with, even when it came from a dependencies
                        // or link_whole key.
                        collector.edges.add(EdgeRead(id, dep, "link_with", "main", false, buildFile, node.line))
                    }
                }
                "declare_dependency" -> {
                    val varName = variableByCommand[node] ?: continue
                    collector.dependencies[varName] = resolveDependencies(tree, node, collector)
                }
            }
        }
    }

    private fun resolveDependencies(tree: MesonTree, commandNode: MesonNode, collector: ProjectCollector): Set<String> {
        val linkKeys = setOf("link_with", "link_whole", "dependencies")
        return commandNode.children()
            .filter { it.kind == "pair" }
            .filter {
                val key = it.child("key")?.let { kn -> tree.text(kn) }
                key != null && key in linkKeys
            }
            .flatMap { pair ->
                val valueNode = pair.child("value") ?: return@flatMap emptyList<String>()
                val varIds = mutableListOf<MesonNode>()
                // Takes a single identifier, or the direct identifier children of a container
                // value; strings and deeper nesting are ignored.
                if (valueNode.kind == "identifier") {
                    varIds.add(valueNode)
                } else {
                    valueNode.children().filter { it.kind == "identifier" }.let { varIds.addAll(it) }
                }
                
                varIds.flatMap { varNode ->
                    val varName = tree.text(varNode) ?: return@flatMap emptyList<String>()
                    // Names never assigned earlier, such as external dependencies, resolve to
                    // nothing.
                    collector.dependencies[varName] ?: emptySet()
                }
            }.toSet()
    }

    private fun MesonTree.extractVariableStrings(node: MesonNode): List<String> {
        return node.children().filter { it.kind == "variableunit" }.mapNotNull {
            // Uses the first string of each variable unit with the surrounding single quotes
            // trimmed.
            it.children().firstOrNull { child -> child.kind == "string" }?.let { s -> text(s).trim('\'') }
        }
    }

    private fun MesonNode.isOperatorUnit(): Boolean = kind == "operatorunit"
    /**
     * For an assignment like "x = executable(...)", pairs the command node with the name "x";
     * returns null if either part is missing.
     */
    private fun MesonTree.pairCommandWithName(opUnit: MesonNode): Pair<MesonNode, String>? {
        val nameNode = opUnit.children().firstOrNull { it.kind == "identifier" } ?: return null
        val name = text(nameNode) ?: return null
        val commandNode = opUnit.children().firstOrNull { it.kind == "normal_command" } ?: return null
        return commandNode to name
    }
    private fun MesonNode.isNormalCommand(): Boolean = kind == "normal_command"
}
