/*
 * Turns each Bazel workspace root into a project of targets and the dependency edges between them.
 * It finds roots by their root files and gives each one the BUILD files that no nested root
 * claims. readProject parses those files into rules and makes each rule a module keyed
 * "//pkg:name". It then adds modules from the "targets" graph returned by loadGraphs, but only for
 * packages that have a BUILD file. Edges come first from the BUILD dependency attributes and then
 * from that graph. Modules must exist before edges are built, because an edge is kept only when
 * both of its ends are known modules.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.sourceparser.bazel.ModuleFile
import java.nio.file.Path

/**
 * Reads Bazel workspaces.
 *
 * Targets come from the BUILD files. An edge to a target that no BUILD file declares (a macro may
 * make it) is reported as unread, and targets from the dependency graph of [loadGraphs] are merged
 * in as modules of their own.
 */
class BazelProjectReader(
    private val loadGraphs: (Path) -> Map<String, Map<String, DependencyGraph>> = { emptyMap() }
) : ProjectReader {

    // Orders paths by length only, so a root sorts before any root nested under it; sortedWith is
    // stable, so paths of equal length keep their order.
    private class LengthComparator : Comparator<String> {
        override fun compare(a: String, b: String) =
                compareValues(a.length, b.length)
    }

    // Each distinct directory that holds a root file is one candidate project, and the candidates
    // that readProject rejects are dropped by mapNotNull.
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val roots =
                workspace
                        .findByName(*rootFiles)
                        .map { CargoWorkspace.parentDir(it) }
                        .distinct()
                        .sortedWith(LengthComparator())
        // The empty path is the workspace root, so every other root is nested in it; otherwise the
        // check adds a trailing slash, so "app" does not claim "apps".
        return roots.mapNotNull { projectPath ->
            val nestedPaths =
                    roots.filter { other ->
                        other != projectPath &&
                                (projectPath.isEmpty() || other.startsWith("$projectPath/"))
                    }
            // Build files of a nested workspace belong to that workspace.
            val buildFiles =
                    workspace
                            .filesUnder(projectPath)
                            .filter { file -> buildFileNames.contains(file.substringAfterLast('/')) }
                            .filter { file -> nestedPaths.none { file.startsWith("$it/") } }
                            .toList()
            // loadGraphs is called once per root, always with the workspace root. The root project
            // is looked up as "bazel:.", and the default loader gives an empty map, so graphs is
            // null.
            val graphs = loadGraphs(workspace.root)["bazel:${projectPath.ifEmpty { "." }}"]
            readProject(workspace, projectPath, buildFiles, graphs?.get("targets"))
        }
    }

    private fun readProject(
            workspace: CargoWorkspace,
            projectPath: String,
            buildFiles: List<String>,
            targetsGraph: DependencyGraph?,
    ): ProjectRead? {
        // A file that cannot be read, or whose parse throws, is skipped without an unread entry.
        val parsedFiles =
                buildFiles.take(MAX_BUILD_FILES).mapNotNull { file ->
                    val content = workspace.readFile(file) ?: return@mapNotNull null
                    val rules = runCatching { StarlarkParser.parse(StarlarkSource.parse("starlark", content)) }.getOrNull()
                    rules?.let { file to it }
                }
        // Two rules with the same name in one package give two modules with one key; modulesByKey
        // below keeps the last of them.
        val modules = parsedFiles.flatMap { (file, rules) ->
            val packagePath = relativePackage(projectPath, file)
            rules.map {
                createModuleRead(projectPath, packagePath, it.name, file, it.kind.isRunnableKind())
            }
        }

        // The first component is skipped both here and as an edge source below. The "//" filter
        // leaves out external "@" labels.
        val targetLabels =
                (targetsGraph?.components?.drop(1)?.map { it.name } ?: emptyList())
                        .filter { it.startsWith("//") }
        val surfacedTargets =
                targetLabels.filter { modules.none { module -> module.key == it } }
        // For example, "//a/b:gen" gives package "a/b" and name "gen". It becomes a module only if
        // a/b/BUILD or a/b/BUILD.bazel exists, checked in that order, and such modules are never
        // marked as applications.
        val extraModules = surfacedTargets.mapNotNull { label ->
            val packagePath = label.removePrefix("//").substringBefore(':')
            val buildFile =
                    buildFileNames
                            .map { CargoWorkspace.joinPath(CargoWorkspace.joinPath(projectPath, packagePath), it) }
                            .firstOrNull { workspace.containsFile(it) }
                            ?: return@mapNotNull null
            createModuleRead(projectPath, packagePath, label.substringAfter(':'), buildFile, false)
        }
        val finalModules = modules + extraModules
        val modulesByKey = finalModules.associateBy { it.key }

        val unreadLabels = mutableListOf<UnreadRead>()
        // All overflow is reported as a single entry that points at the first skipped file; for
        // example, 5003 files give "3 more BUILD files".
        if (buildFiles.size > MAX_BUILD_FILES) {
            unreadLabels.add(
                    UnreadRead(
                            file = buildFiles[MAX_BUILD_FILES],
                            line = null,
                            text = "${buildFiles.size - MAX_BUILD_FILES} more BUILD files",
                            reason = "Only the first $MAX_BUILD_FILES BUILD files of a workspace are read.",
                    )
            )
        }

        // Attributes are read in DEP_ATTRIBUTES order. A label that cannot be normalized, such as
        // an external or file label, is dropped without an unread entry.
        val buildEdges = parsedFiles.flatMap { (file, rules) ->
            val packagePath = relativePackage(projectPath, file)
            rules.flatMap { rule ->
                val fromKey = "//$packagePath:${rule.name}"
                DEP_ATTRIBUTES.flatMap { attribute ->
                    (rule.labels[attribute] ?: emptyList()).mapNotNull { dep ->
                        val key = normalizeLabel(packagePath, dep.text) ?: return@mapNotNull null
                        // A label with no matching module gets an unread entry and no edge.
                        if (!modulesByKey.containsKey(key)) {
                            unreadLabels.add(
                                    UnreadRead(
                                            file = file,
                                            line = dep.line,
                                            text = dep.text,
                                            reason = "No target ${key.removePrefix("//")} is declared in the BUILD files; a macro may make it.",
                                    )
                            )
                            return@mapNotNull null
                        }
                        // Self edges are dropped. Scope is "test" for rule kinds ending in
                        // "_test", and only "exports" edges are exposed.
                        if (key == fromKey) return@mapNotNull null
                        EdgeRead(
                                from = fromKey,
                                to = key,
                                kind = attribute,
                                scope = if (rule.kind.endsWith("_test")) "test" else "main",
                                exposed = attribute == "exports",
                                file = file,
                                line = dep.line,
                        )
                    }
                }
            }
        }
        // Only the from/to pair is keyed, so a BUILD edge of any kind stops the graph from adding
        // a second edge between the same two targets.
        val knownEdges = buildEdges.mapTo(HashSet()) { it.from to it.to }

        // dependency.to is an index into the full component list, so it can still point at the
        // skipped first component. Both ends must be modules, and edges built here carry no line
        // number.
        val targetEdges =
                (targetsGraph?.components?.drop(1) ?: emptyList()).flatMap { component ->
                    component.dependencies.mapNotNull { dependency ->
                        val toIdx = dependency.to ?: return@mapNotNull null
                        // This only runs when targetsGraph is non-null, because otherwise the list
                        // being mapped is empty.
                        val to = targetsGraph!!.components.getOrNull(toIdx)?.name ?: return@mapNotNull null
                        val module = modulesByKey[component.name] ?: return@mapNotNull null
                        // A dependency with no scope counts as "deps". Its kind becomes the edge
                        // kind, and the edge scope is always "main".
                        val scope = dependency.scope ?: "deps"
                        if (!modulesByKey.containsKey(to) || to == component.name) return@mapNotNull null
                        if (knownEdges.add(component.name to to)) {
                            EdgeRead(
                                    from = component.name,
                                    to = to,
                                    kind = scope,
                                    scope = "main",
                                    exposed = scope == "exports",
                                    file = module.manifest
                            )
                        } else null
                    }
                }

        // A label that was surfaced as a module above is not unread; one whose package has no
        // BUILD file stays unread. It is normalized against the package of the file it was written in.
        unreadLabels.removeAll { modulesByKey.containsKey(normalizeLabel(relativePackage(projectPath, it.file), it.text)) }
        // BUILD edges come first, so they win over graph edges.
        val edges = buildEdges + targetEdges

        // A workspace that declares fewer than two targets, and connects none of them, is not a
        // module graph.
        if (finalModules.size < 2 && edges.isEmpty()) return null

        // Root files are tried in rootFiles order, so MODULE.bazel becomes the manifest when
        // present.
        val manifest =
                rootFiles
                        .map { CargoWorkspace.joinPath(projectPath, it) }
                        .firstOrNull { workspace.containsFile(it) }
                        ?: return null
        // The name comes from MODULE.bazel if it reads and parses. Otherwise it is the last
        // segment of projectPath, or for the root, the workspace directory name, falling back to
        // "Bazel workspace".
        val workspaceName =
                workspace
                        .readFile(CargoWorkspace.joinPath(projectPath, "MODULE.bazel"))
                        ?.let { runCatching { ModuleFile.from(StarlarkSource.parse("starlark", it)).name }.getOrNull() }
                        ?: projectPath.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Bazel workspace" }

        // distinct only removes edges that are equal in every field.
        return ProjectRead(
                kind = "bazel",
                label = "Bazel workspace",
                icon = "bazel",
                name = workspaceName,
                dir = projectPath,
                manifest = manifest,
                modules = finalModules,
                edges = edges.distinct(),
                unread = unreadLabels
        )
    }

    // For example, projectPath "ws" and file "ws/a/b/BUILD" give "a/b", and a BUILD file directly
    // in "ws" gives "". With an empty projectPath, the parent directory is returned unchanged.
    private fun relativePackage(projectPath: String, file: String): String {
        val packagePath = CargoWorkspace.parentDir(file)
        return if (projectPath.isEmpty()) packagePath else packagePath.removePrefix(projectPath).removePrefix("/")
    }

    // Package "a" and rule "lib" give key "//a:lib" and name "a:lib"; the root package gives
    // "//:lib" and ":lib". The key must match normalizeLabel's output, or edges will not find the
    // module.
    private fun createModuleRead(
            projectPath: String,
            packagePath: String,
            name: String,
            file: String,
            isApplication: Boolean,
    ) =
            ModuleRead(
                    key = "//$packagePath:$name",
                    name = if (packagePath.isEmpty()) ":$name" else "$packagePath:$name",
                    dir = CargoWorkspace.parentDir(file),
                    manifest = file,
                    application = isApplication,
            )

    // Rule kinds that end like this are marked as applications; all other kinds, tests included,
    // are not.
    private fun String.isRunnableKind(): Boolean =
            endsWith("_binary") || endsWith("_image") || endsWith("_application")

    companion object {
        // Caps how many BUILD files of one project are parsed; the rest are reported as one unread
        // entry.
        private const val MAX_BUILD_FILES = 5000

        private val rootFiles = arrayOf("MODULE.bazel", "WORKSPACE.bazel", "WORKSPACE")
        private val buildFileNames = setOf("BUILD", "BUILD.bazel")

        /** Rule attributes whose labels become edges. */
        private val DEP_ATTRIBUTES =
                listOf("deps", "runtime_deps", "implementation_deps", "exports")

        /**
         * A label as it appears in a BUILD file (`:lib`, `lib`, `//pkg:lib`) as a target key, or
         * null for external, wildcard and file labels.
         */
        fun normalizeLabel(packagePath: String, label: String): String? {
            // In package "p", "@x//y" gives null, "//a/b" gives "//a/b:b", "//a:c" stays as it is,
            // and both ":c" and "c" give "//p:c". Names with a slash or dot, such as "c.java",
            // give null as file labels.
            if (label.startsWith("@") || label.startsWith("//...") || label.contains('*')) return null
            if (label.startsWith("//")) {
                val withoutPackage = label.removePrefix("//")
                return if (withoutPackage.contains(':')) "//$withoutPackage"
                else {
                    val name = withoutPackage.substringAfterLast('/')
                    "//$withoutPackage:$name"
                }
            }
            if (label.startsWith(":")) return "//$packagePath:${label.removePrefix(":")}"
            if (!label.contains('/') && !label.contains('.')) return "//$packagePath:$label"
            return null
        }
    }
}
