package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.projectmodel.TomlTree
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Workspaces a `pyproject.toml` tree per uv: one workspace for each member that declares
 * `[tool.uv.workspace]`, its members being the directories it lists, less those it excludes.
 * Every other named member outside those workspaces starts a project of its own. Each member is one module.
 *
 * Edges come from `[tool.uv.sources]` as much as from the dependency name: a dependency links to
 * another member only when its source carries `path = "..."` or `workspace = true`.
 *
 * `pyproject.toml` is also a Poetry manifest. A name under `[tool.poetry.dependencies]` is recorded
 * as a dependency and never, by itself, as an edge; an explicit `x = { path = "..." }` is the only
 * edge Poetry has.
 */
internal class PyProjectReader : ProjectReader {

    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val members = workspace.findByName("pyproject.toml")
            .mapNotNull { path ->
                val text = workspace.readFile(path) ?: return@mapNotNull null
                // A manifest that can't be read or parsed is skipped entirely and never becomes a
                // module.
                val root = runCatching { tomlMapper.readTree(text) }.getOrNull()
                    ?: return@mapNotNull null
                WorkspaceMember(path = path, text = text, root = root)
            }
        // Keyed by directory, so of two manifests in one directory only the last is kept.
        val memberByDir = members.associateBy { it.dir }

        // Presence of `[tool.uv.workspace]` is enough. Missing `members` or `exclude` lists read
        // as empty.
        val workspaces = members.filter { it.uvTable?.get("workspace") != null }
        val claimed = hashSetOf<String>()
        val workspaceProjects = ArrayList<ProjectRead>()

        workspaces.forEach { root ->
            val config = root.uvTable?.get("workspace")
            val memberDirs = GlobFilter.filter(
                path = root.dir,
                patterns = config?.get("members").stringValues(),
                candidates = memberByDir.keys.toList(),
                extra = config?.get("exclude").stringValues(),
            )
            // An unnamed root still anchors the workspace but is not a module of it.
            val group = listOfNotNull(root.takeIf { it.name != null }) +
                memberDirs.mapNotNull(memberByDir::get).filter { it.name != null }
            claimed += group.map(WorkspaceMember::path)
            buildProject(workspace, root, group, memberByDir, workspaceRoot = root)?.let(workspaceProjects::add)
        }

        // A named `pyproject.toml` that no workspace claims or contains starts a build of its own,
        // along with the members it reaches through path sources.
        // A root that another root reaches is already part of that build and is left to it.
        val standalone = members
            .filter { member ->
                member.name != null && member.path !in claimed &&
                    workspaces.none { root -> root.dir.isEmpty() || member.dir.startsWith(root.dir + "/") }
            }
            .map { seed ->
                val group = LinkedHashMap<String, WorkspaceMember>()
                val pending = ArrayDeque(listOf(seed))
                while (pending.isNotEmpty()) {
                    val member = pending.removeFirst()
                    // put returns the earlier entry when this path was already visited. Skipping
                    // it keeps cycles of path sources from looping. The seed stays first, and
                    // later code takes it as the project root.
                    if (group.put(member.path, member) != null) continue
                    collectSources(member).values
                        .mapNotNull(memberByDir::get)
                        .filter { it.name != null }
                        .forEach(pending::addLast)
                }
                group.values.toList()
            }
        // A seed that another seed's group reaches is dropped, so each member is built once, under
        // the seed that reaches it. For example, with seeds app and lib where app has a path
        // source to lib, app's group is [app, lib], and lib is not built on its own. Of seeds that
        // reach each other through a cycle of path sources, the first is kept.
        val seedIndex = standalone.indices.associateBy { standalone[it].first().path }
        val reached = standalone.flatMapIndexed { index, group ->
            group.drop(1).map(WorkspaceMember::path).filter { path ->
                val seed = seedIndex[path] ?: return@filter true
                seed > index || standalone[seed].none { it.path == group.first().path }
            }
        }.toSet()
        val standaloneProjects = standalone
            .filter { it.first().path !in reached }
            .mapNotNull { group -> buildProject(workspace, group.first(), group, memberByDir, workspaceRoot = null) }

        return workspaceProjects + standaloneProjects
    }

    private fun buildProject(
        workspace: CargoWorkspace,
        root: WorkspaceMember,
        members: List<WorkspaceMember>,
        memberByDir: Map<String, WorkspaceMember>,
        workspaceRoot: WorkspaceMember?,
    ): ProjectRead? {
        if (members.isEmpty()) return null
        // Callers pass only named members, so the `!!` holds. With duplicate names, the last
        // member wins.
        val memberNames = members.associateBy { it.name!! }
        val modules = members.map { member ->
            val hasEntry = member.root["project"]?.get("scripts") != null ||
                member.root["tool"]?.get("poetry")?.get("scripts") != null
            ModuleRead(
                key = member.name!!,
                name = member.name!!,
                dir = member.dir,
                manifest = member.path,
                application = hasEntry,
            )
        }

        val rootSources = workspaceRoot?.uvTable?.get("sources")
        val edges = ArrayList<EdgeRead>()
        val unread = ArrayList<UnreadRead>()
        members.forEach { member ->
            val sources = member.uvTable?.get("sources")
            val sourceByRequirement = collectSources(member)
            collectDependencies(member).forEach { (origin, requirement) ->
                val source = sources?.get(requirement)
                    ?: findSource(sources, requirement)
                    ?: findSource(rootSources, requirement)
                val isUvWorkspaceDeclared = source?.get("workspace")?.asBoolean() ?: false
                val target = when {
                    // A path source takes precedence over `workspace = true`. It counts only when
                    // the directory it names belongs to this same project, so a path into another
                    // build gives no edge.
                    sourceByRequirement[requirement] != null ->
                        memberByDir[sourceByRequirement.getValue(requirement)]?.takeIf(members::contains)
                    isUvWorkspaceDeclared -> memberNames[requirement]
                    else -> null
                }
                val line = member.findLine(requirement)

                if (target == null) {
                    // A requirement that matches neither case is taken as an external package and
                    // records nothing.
                    when {
                        memberNames[requirement] != null && workspaceRoot != null ->
                            unread += UnreadRead(
                                file = member.path,
                                line = line,
                                text = requirement,
                                reason = "It names $requirement of this workspace without { workspace = true } in [tool.uv.sources], so uv takes it from the package index.",
                            )

                        isUvWorkspaceDeclared ->
                            unread += UnreadRead(
                                file = member.path,
                                line = line,
                                text = requirement,
                                reason = "No project of this workspace is named $requirement.",
                            )
                    }
                    return@forEach
                }
                // A member naming itself adds no edge.
                if (target.path == member.path) return@forEach
                val development = origin.first == "dev"
                edges += EdgeRead(
                    from = member.name!!,
                    to = target.name!!,
                    kind = origin.first,
                    scope = if (development) "dev" else "main",
                    exposed = !development,
                    file = member.path,
                    line = line,
                )
            }
        }

        return ProjectRead(
            kind = "python",
            label = if (workspaceRoot != null) "uv workspace" else "Python",
            icon = "python",
            name = root.name ?: root.dir.substringAfterLast('/').ifEmpty {
                workspace.root.fileName?.toString() ?: "Python"
            },
            dir = root.dir,
            manifest = root.path,
            modules = modules,
            edges = edges.distinct(),
            unread = unread,
        )
    }

    private fun findSource(node: JsonNode?, requirement: String): JsonNode? =
        node?.properties()?.firstOrNull { normalize(it.key) == requirement }?.value

    // Each dependency comes with its scope and the section it was declared in.
    private fun collectDependencies(member: WorkspaceMember): List<Pair<Pair<String, String>, String>> {
        val root = member.root
        val result = ArrayList<Pair<Pair<String, String>, String>>()
        root["project"]?.get("dependencies")?.values()?.forEach { node ->
            dependencyName(node)?.let { result += ("dependencies" to "dependencies") to it }
        }
        root["project"]?.get("optional-dependencies")?.properties()?.forEach { (_, array) ->
            array.values().forEach { node ->
                dependencyName(node)?.let { result += ("optional-dependencies" to "optional-dependencies") to it }
            }
        }
        root["dependency-groups"]?.properties()?.forEach { (_, array) ->
            array.values().forEach { node ->
                dependencyName(node)?.let { result += ("dev" to "dependency-groups") to it }
            }
        }
        member.uvTable?.get("dev-dependencies")?.values()?.forEach { node ->
            dependencyName(node)?.let { result += ("dev" to "dev-dependencies") to it }
        }
        root["tool"]?.get("poetry")?.let { poetry ->
            poetry["dependencies"]?.properties()?.forEach { (name, _) ->
                if (name != "python") result += ("dependencies" to "tool.poetry.dependencies") to normalize(name)
            }
            poetry["group"]?.properties()?.forEach { (_, group) ->
                group["dependencies"]?.properties()?.forEach { (name, _) ->
                    result += ("dev" to "tool.poetry.group") to normalize(name)
                }
            }
        }
        // Keeps the first entry for each name and scope. A name listed under both
        // `[project].dependencies` and `[tool.poetry.dependencies]` is recorded once, with the
        // `[project]` section.
        return result.distinctBy { it.second to it.first.first }
    }

    private fun collectSources(member: WorkspaceMember): Map<String, String> {
        val sources = ArrayList<Pair<String, JsonNode>>()
        member.uvTable?.get("sources")?.properties()?.forEach { (name, node) ->
            sources += name to node
        }
        // Poetry dependencies and groups may carry a local `path` as well.
        val poetry = member.root["tool"]?.get("poetry")
        if (poetry != null) {
            poetry["dependencies"]?.properties()?.forEach { (name, node) ->
                sources += name to node
            }
            poetry["group"]?.properties()?.forEach { (_, group) ->
                group["dependencies"]?.properties()?.forEach { (name, node) ->
                    sources += name to node
                }
            }
        }
        // Only entries with a `path` are kept. toMap keeps the last of equal names, so a Poetry
        // path overrides a uv source of the same name. A path that normalizePath rejects is
        // dropped.
        return sources.mapNotNull { (name, source) ->
            val path = source["path"]?.asString() ?: return@mapNotNull null
            CargoWorkspace.normalizePath(member.dir, path)?.let { normalize(name) to it }
        }.toMap()
    }

    private fun dependencyName(node: JsonNode): String? {
        val requirement = node.asString() ?: return null
        return NameUtils.normalizeName(requirement)
    }

    private fun WorkspaceMember.findLine(name: String): Int? {
        // The text is parsed again on every lookup, and an unparsable file gives no line. Values
        // are matched first, then a single-segment key such as a Poetry dependency name.
        val tree = TomlTree.parse(text) ?: return null
        tree.valueEntries()
            .firstOrNull { NameUtils.normalizeName(it.value) == name }
            ?.let { return it.line }
        return tree.keyEntries()
            .firstOrNull { it.key.size == 1 && normalize(it.key.first()) == name }
            ?.line
    }

    private fun JsonNode?.stringValues(): List<String> = this?.values()?.mapNotNull(JsonNode::asString) ?: emptyList()

    private class WorkspaceMember(
        val path: String,
        val text: String,
        val root: JsonNode,
    ) {
        val dir: String
            get() = CargoWorkspace.parentDir(path)

        val name: String?
            get() = (root["project"]?.get("name") ?: root["tool"]?.get("poetry")?.get("name"))
                ?.asString()
                ?.let { normalize(it) }

        val uvTable: JsonNode?
            get() = root["tool"]?.get("uv")
    }

    private companion object {
        val tomlMapper: TomlMapper = TomlMapper.builder().build()

        fun normalize(name: String): String = NameUtils.normalizeKey(name)
    }
}
