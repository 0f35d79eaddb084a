/*
 * Turns the package.json manifests found in a workspace into project reads. listProjects parses
 * every manifest once and asks findWorkspaceGlobs for member globs. It matches those globs against
 * manifest directories and records the claimed manifests, so members are not also reported alone.
 * readWorkspace re-reads the root and member manifests to build modules, edges between members and
 * unreads. Every other parsed manifest becomes a single-package project through readProject, and
 * detectPackageManager supplies each label.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * Reads Node workspaces (package.json `workspaces`, or `pnpm-workspace.yaml`)
 * and single packages. Dependencies between workspace members become edges;
 * `workspace:` links that match no member are reported as unreads.
 */
class NodeWorkspaceReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val manifests = workspace.findByName("package.json")
        // Directories of all found manifests, including ones that later fail to parse, are the
        // candidates glob filtering picks members from.
        val manifestDirs = manifests.map { CargoWorkspace.parentDir(it) }
        val parsed = manifests.mapNotNull { path ->
            val text = workspace.readFile(path) ?: return@mapNotNull null
            // Unreadable or malformed manifests are dropped silently, so they become neither
            // workspaces nor single packages.
            val json = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return@mapNotNull null
            path to json
        }
        val claimed = mutableSetOf<String>()
        val workspaces = parsed.mapNotNull { (path, json) ->
            val root = CargoWorkspace.parentDir(path)
            val globs = findWorkspaceGlobs(workspace, root, json) ?: return@mapNotNull null
            val members = GlobFilter.filter(root, globs, manifestDirs)
            if (members.isNotEmpty()) {
                // Claiming happens only when members matched, so a root whose globs match nothing
                // stays unclaimed and is read again below as a single package.
                claimed += listOf(path) + members.map { CargoWorkspace.joinPath(it, "package.json") }
            }
            // readWorkspace returns null for an empty member list, and mapNotNull drops it.
            readWorkspace(workspace, path, json, members)
        }
        val singles = parsed
            .filter { (path, _) -> path !in claimed }
            .map { (path, json) -> readProject(workspace, path, json) }
        // Workspace projects always precede single packages in the result.
        return workspaces + singles
    }

    private fun readProject(workspace: CargoWorkspace, manifest: String, json: JsonNode): ProjectRead {
        val dir = CargoWorkspace.parentDir(manifest)
        // Falls back to the last directory segment, then to the workspace root's file name when
        // that segment is empty, then to "package".
        val name = json["name"]?.asString() ?: dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "package" }
        // A package counts as runnable when it declares `bin` or a `start` script.
        val isBinary = json["bin"] != null || json["scripts"]?.get("start") != null
        val module = ModuleRead(name, name, dir, manifest, isBinary)
        return ProjectRead(
            kind = "node",
            label = "${detectPackageManager(workspace, dir, json)} package",
            icon = "node",
            name = name,
            dir = dir,
            manifest = manifest,
            modules = listOf(module),
        )
    }

    @Suppress("ReturnCount")
    private fun findWorkspaceGlobs(workspace: CargoWorkspace, root: String, json: JsonNode): List<String>? {
        val ws = json["workspaces"]
        if (ws != null) {
            // package.json `workspaces` may be an array or { packages: [...] }.
            val globs = when {
                ws.isArray -> ws.values().mapNotNull { it.asString() }
                else -> ws["packages"]?.values()?.mapNotNull { it.asString() }
            }
            // An object without a `packages` field leaves globs null and falls through to the pnpm
            // file.
            if (globs != null) return globs
        }
        val yaml = workspace.readFile(CargoWorkspace.joinPath(root, "pnpm-workspace.yaml")) ?: return null
        // A YAML parse failure yields null, so the manifest is treated as having no workspace.
        val parsed = runCatching { Yaml(SafeConstructor(LoaderOptions())).load<Any?>(yaml) }.getOrNull()
        val map = parsed as? Map<*, *> ?: return null
        // A missing `packages` key returns null; non-string entries are dropped.
        return (map["packages"] as? List<*>)?.filterIsInstance<String>()
    }

    private fun readWorkspace(
        workspace: CargoWorkspace,
        manifest: String,
        json: JsonNode,
        members: List<String>,
    ): ProjectRead? {
        if (members.isEmpty()) return null
        val root = CargoWorkspace.parentDir(manifest)
        // The root manifest comes first, so it becomes a module too; raw text is kept for locating
        // dependency lines.
        val memberManifests = (listOf(manifest) + members.map { CargoWorkspace.joinPath(it, "package.json") })
            .mapNotNull { path ->
                val text = workspace.readFile(path) ?: return@mapNotNull null
                val node = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return@mapNotNull null
                Triple(path, text, node)
            }
        val modules = memberManifests.map { (path, _, node) ->
            val name = node["name"]?.asString() ?: CargoWorkspace.parentDir(path).substringAfterLast('/').ifEmpty { "root" }
            val isBinary = node["bin"] != null || node["scripts"]?.get("start") != null
            ModuleRead(name, name, CargoWorkspace.parentDir(path), path, isBinary)
        }
        // Module keys are package names; if two members share a name, associateBy keeps the last
        // one.
        val byName = modules.associateBy { it.key }
        val edges = mutableListOf<EdgeRead>()
        val unreads = mutableListOf<UnreadRead>()
        // Index i lines up with modules because modules was mapped one-to-one from
        // memberManifests.
        memberManifests.forEachIndexed { i, (path, text, node) ->
            val module = modules[i]
            for (section in DEPENDENCY_SECTIONS) {
                val deps = node[section]?.properties() ?: continue
                for ((depName, depValue) in deps) {
                    // A missing string defaults to empty, so it can never match the `workspace:`
                    // check below.
                    val version = depValue.asString() ?: ""
                    val target = byName[depName]
                    val line = JsonKeys.resolve(text, listOf(section, depName))
                    when {
                        // A package listing itself is skipped rather than drawn as a self-edge.
                        target != null && target.key != module.key -> {
                            // Only devDependencies become dev-scoped and unexposed; for example, a
                            // peerDependencies entry is main scope and exposed.
                            val scope = if (section == "devDependencies") "dev" else "main"
                            edges += EdgeRead(
                                module.key, target.key, section, scope,
                                exposed = section != "devDependencies",
                                file = path,
                                line = line,
                            )
                        }
                        // Unknown names are normally registry packages and are ignored; only a
                        // `workspace:` link to a missing member is reported.
                        target == null && version.startsWith("workspace:") -> unreads += UnreadRead(
                            path, line, "\"$depName\": \"$version\"",
                            "No package of this workspace is named $depName.",
                        )
                    }
                }
            }
        }
        val reached = edges.flatMap { listOf(it.from, it.to) }.toSet()
        // The root module is dropped only when no edge touches it; isolated members stay.
        val scopedModules = modules.filterNot { it.manifest == manifest && it.key !in reached }

        val name = json["name"]?.asString() ?: root.substringAfterLast('/').ifEmpty { "workspace" }
        return ProjectRead(
            kind = "node",
            label = "${detectPackageManager(workspace, root, json)} workspace",
            icon = "node",
            name = name,
            dir = root,
            manifest = manifest,
            modules = scopedModules,
            edges = edges.distinct(),
            unread = unreads,
        )
    }

    private fun detectPackageManager(workspace: CargoWorkspace, root: String, json: JsonNode): String {
        // package.json `packageManager` takes precedence over lock files.
        val declared = json["packageManager"]?.asString()?.substringBefore('@')?.takeIf { it.isNotBlank() }
        if (declared != null) return declared
        // Checks run in order, so a directory holding both pnpm-lock.yaml and yarn.lock is
        // reported as pnpm; with no lock file the result is npm.
        return when {
            workspace.containsFile(CargoWorkspace.joinPath(root, "pnpm-lock.yaml")) -> "pnpm"
            workspace.containsFile(CargoWorkspace.joinPath(root, "pnpm-workspace.yaml")) -> "pnpm"
            workspace.containsFile(CargoWorkspace.joinPath(root, "yarn.lock")) -> "yarn"
            workspace.containsFile(CargoWorkspace.joinPath(root, "bun.lock")) ||
                workspace.containsFile(CargoWorkspace.joinPath(root, "bun.lockb")) -> "bun"
            workspace.containsFile(CargoWorkspace.joinPath(root, "package-lock.json")) -> "npm"
            else -> "npm"
        }
    }

    private companion object {
        /**
         * This order decides the order in which each manifest's edges and unreads are produced.
         */
        val DEPENDENCY_SECTIONS = listOf("dependencies", "peerDependencies", "optionalDependencies", "devDependencies")
    }
}
