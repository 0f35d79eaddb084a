package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/**
 * Finds every `tsconfig.json` by name, follows the `references` graph and
 * folds each connected group of configs into one project.
 *
 * A pure solution tsconfig never becomes a module or an edge endpoint.
 *
 * A `references` entry that resolves to no config is a data gap: it lands in
 * [ProjectRead.unread].
 */
internal class TsConfigProjectReader : ProjectReader {

    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        // Walk every tsconfig reachable through `references`, parsing each once.
        val configs = HashMap<String, ConfigNode>()
        val frontier = ArrayDeque(workspace.findByName("tsconfig.json"))
        while (frontier.isNotEmpty()) {
            val path = frontier.removeFirst()
            // A path can be queued twice before it is parsed; the second pop is skipped here.
            if (path in configs) continue
            val text = workspace.readFile(path) ?: continue
            val node = parseConfig(path, text) ?: continue
            configs[path] = node
            for ((childPath, _) in node.references) {
                // A missing target is not queued; it stays out of `configs` and later becomes a
                // gap.
                if (childPath !in configs && workspace.containsFile(childPath)) frontier.add(childPath)
            }
        }

        // Attribute every unresolved reference to the parsed config that
        // declares it.
        val gapsByConfig = HashMap<String, MutableList<UnreadRead>>()
        val reachableEdges = ArrayList<Pair<String, String>>()
        for (node in configs.values) {
            for ((childPath, line) in node.references) {
                if (childPath in configs) reachableEdges.add(node.path to childPath)
                else gapsByConfig.getOrPut(node.path) { ArrayList() }.add(
                    UnreadRead(node.path, line, childPath, "No tsconfig is at $childPath."),
                )
            }
        }
        // Configs with no resolved reference in either direction never join a group, so a lone
        // tsconfig yields no project.
        if (reachableEdges.isEmpty()) return emptyList()

        // Union-find over resolved references: each connected group of
        // configs becomes one project.
        val parent = HashMap<String, String>()
        fun find(x: String): String {
            val p = parent[x] ?: return x
            // A root maps to itself after a union of two configs already in one group, so a
            // self-entry must end the walk here or the recursion would never stop.
            if (p == x) return x
            // Path compression: every config on the walk is pointed straight at the root it
            // reached.
            return find(p).also { parent[x] = it }
        }
        // Linking the two roots, not the raw paths, keeps each group a single tree even when a
        // config has several references.
        for ((p, c) in reachableEdges) parent[find(p)] = find(c)

        val members = LinkedHashMap<String, MutableList<String>>()
        for (path in reachableEdges.flatMap { (p, c) -> listOf(p, c) }.distinct()) {
            members.getOrPut(find(path)) { ArrayList() }.add(path)
        }

        // A group made only of solution configs has no modules and is dropped by the final filter.
        return members.values.map { group ->
            // Root: the shallowest config, solution-only ones first, then by path.
            val root = group.minWith(
                compareBy({ it.count { ch -> ch == '/' } }, { !configs.getValue(it).isSolutionOnly }, { it }),
            )
            val modules = group.filterNot { configs.getValue(it).isSolutionOnly }.sorted().map { path ->
                ModuleRead(
                    normalize(path), normalize(path).ifEmpty { "." }.substringAfterLast('/'),
                    CargoWorkspace.parentDir(path), path,
                )
            }
            // Only source-carrying configs contribute references, and only to
            // other source-carrying configs.
            val edges = group.flatMap { path ->
                val node = configs.getValue(path)
                if (node.isSolutionOnly) emptyList()
                else node.references.filter { (c, _) -> c in configs && !configs.getValue(c).isSolutionOnly }.map { (c, line) ->
                    EdgeRead(normalize(path), normalize(c), "references", "main", true, path, line)
                }
            }.distinct()
            val rootDir = CargoWorkspace.parentDir(root)
            ProjectRead(
                "typescript",
                "TypeScript",
                "typescript",
                rootDir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "TypeScript" },
                rootDir,
                root,
                modules,
                edges,
                unread = group.flatMap { gapsByConfig[it] ?: emptyList() },
            )
        }.filter { it.modules.isNotEmpty() }
    }

    private class ConfigNode(
        val path: String,
        val references: List<Pair<String, Int?>>,
        val isSolutionOnly: Boolean,
    )

    private fun parseConfig(path: String, text: String): ConfigNode? {
        // An unparsable tsconfig is skipped.
        val doc = runCatching { mapper.readTree(text) }.getOrNull() ?: return null
        val dir = CargoWorkspace.parentDir(path)
        val spans = JsonKeys.keysIn(text, listOf("references", "path"))
        val references = doc["references"]?.values()?.mapNotNull { node ->
            val target = node["path"]?.asString() ?: return@mapNotNull null
            val resolved = CargoWorkspace.normalizePath(dir, target) ?: return@mapNotNull null
            // A reference may name a directory (TypeScript appends
            // tsconfig.json); the graph is keyed by config FILE.
            val configPath = if (resolved.endsWith(".json")) resolved else CargoWorkspace.joinPath(resolved, "tsconfig.json")
            // The span is matched by the raw `path` text, so two entries with the same text share
            // the first span; no match leaves it null.
            configPath to spans.firstOrNull { it.second == target }?.first
        } ?: emptyList()
        // Solution shape: has references, an empty `files` array and no `include`.
        val isSolutionOnly = references.isNotEmpty() &&
            doc["files"]?.let { it.isArray && it.size() == 0 } == true &&
            doc["include"] == null
        return ConfigNode(path, references, isSolutionOnly)
    }

    private companion object {
        val mapper: JsonMapper = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
            .build()

        /**
         * "pkg/a/tsconfig.json" becomes "pkg/a", while "pkg/a/tsconfig.build.json" is kept as is.
         */
        fun normalize(path: String): String = if (path.substringAfterLast('/') == "tsconfig.json") CargoWorkspace.parentDir(path) else path
    }
}
