/*
 * Builds a cached dependency graph for a selected set of paths, merged across every project
 * reader. buildGraph compiles the selection to get a root and unit ids, then forms a cache key
 * from those, the sync revision and manifest fingerprints. On a load it runs each reader over a
 * CargoWorkspace and prefixes module names with their project key. It then feeds all modules and
 * edges into GraphAnalysis for chain, count and cycle figures. Loads use the IO dispatcher inside
 * a scope that close cancels, and register exposes the cache to a registry.
 */
package com.altatix.buildgraph

import app.buildgraph.BuildCompiler
import app.buildgraph.BuildGraphService
import app.buildgraph.CargoWorkspace
import app.buildgraph.GraphRegistry
import app.buildgraph.LoadingCache
import app.buildgraph.ProjectReader
import com.altatix.buildgraph.analysis.GraphAnalysis
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.BuildGraphResponse
import com.altatix.client.response.GraphEdgeResponse
import com.altatix.client.response.GraphModuleResponse
import com.altatix.client.response.GraphProjectResponse
import com.altatix.client.response.GraphUnreadResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

internal class DefaultBuildGraphManager(
    private val compiler: BuildCompiler,
    private val readers: List<ProjectReader>,
    private val syncRevision: () -> Long,
) : AutoCloseable, BuildGraphService {

    /**
     * A cached response matches only while root, unit set, sync revision and manifest fingerprints
     * all match, so editing a selected manifest changes its size or modification time and
     * therefore the key.
     */
    private data class GraphKey(
        val root: Path,
        val units: Set<String>,
        val syncRevision: Long,
        val manifests: List<String>,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache = LoadingCache<GraphKey, BuildGraphResponse>(
        scope,
        MemoryPolicy(16, Duration.ofMinutes(15)),
    )

    fun register(registry: GraphRegistry) {
        registry.add("Build graph", cache)
    }

    override suspend fun buildGraph(path: Path, selected: List<String>): BuildGraphResponse {
        val compiled = compiler.compile(path, selected)
        val units = compiled.units.map { it.id }.toSet()
        val root = Path.of(compiled.root)
        // The key is built inside runInterruptible because syncRevision and the file stat calls
        // may block; cancelling the caller interrupts that thread.
        val key = runInterruptible(Dispatchers.IO) { GraphKey(root, units, syncRevision(), manifestFingerprints(root, selected)) }
        return cache.get(key) {
            // The loader builds the workspace from the same selection the key was fingerprinted
            // from.
            runInterruptible(Dispatchers.IO) {
                buildResponse(root, CargoWorkspace(root, selected), units)
            }
        }
    }

    override fun close() {
        scope.cancel()
    }

    // Size and modification time of each selected manifest; -1 where the file can't be read.
    private fun manifestFingerprints(root: Path, selected: List<String>): List<String> =
        selected.filter(::isManifest).sorted().map { relative ->
            val file = root.resolve(relative)
            // A missing or unreadable manifest yields -1, e.g. a deleted "app/build.gradle" gives
            // "app/build.gradle:-1:-1", which still differs from its fingerprint while it existed.
            val size = runCatching { Files.size(file) }.getOrDefault(-1L)
            val modified = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(-1L)
            "$relative:$size:$modified"
        }

    /**
     * Only the segment after the last '/' is tested. For example, "app/Foo.csproj" matches by
     * suffix and "lib/build.gradle.kts" by exact name.
     */
    private fun isManifest(relative: String): Boolean {
        val name = relative.substringAfterLast('/')
        return name in manifestNames || manifestSuffixes.any(name::endsWith)
    }

    private fun buildResponse(root: Path, workspace: CargoWorkspace, units: Set<String>): BuildGraphResponse {
        // A reader that throws is logged and contributes no projects, so the others still appear.
        // Projects are then keyed "kind:dir" with an empty dir shown as ".", and distinctBy keeps
        // only the first project read for each key.
        val reads = readers.flatMap { reader ->
            try {
                reader.listProjects(workspace)
            } catch (e: Exception) {
                System.err.println("Reading the build graph with ${reader::class.java.simpleName} failed: ${e::class.simpleName}: ${e.message}")
                emptyList()
            }
        }.map { it to "${it.kind}:${it.dir.ifEmpty { "." }}" }
            .distinctBy { it.second }
        // Module keys are "<project key>|<module key>".
        val moduleKey = { project: String, module: String -> "$project|$module" }
        // Edge endpoints are prefixed with the project key, so the same module name in two
        // projects stays distinct. For example, project "gradle:." and module ":app" give
        // "gradle:.|:app".
        val edges = reads.flatMap { (read, key) ->
            read.edges.map { edge ->
                GraphEdgeResponse(
                    moduleKey(key, edge.from),
                    moduleKey(key, edge.to),
                    edge.kind,
                    edge.scope,
                    edge.exposed,
                    edge.file,
                    edge.line,
                )
            }
        }
        val moduleInputs = reads.flatMap { (read, key) ->
            read.modules.map { moduleKey(key, it.key) to it }
        }
        val moduleKeys = moduleInputs.map { it.first }
        // The analysis sees modules and edges from all projects together, so counts and cycles can
        // cross project boundaries.
        val analysis = GraphAnalysis(moduleKeys, edges.map { GraphAnalysis.Edge(it.from, it.to, it.exposed) })
        return BuildGraphResponse(
            root.toString(),
            reads.map { (read, key) ->
                val modules = read.modules.map { moduleKey(key, it.key) }
                // The per-project chain is the analysis's longestChain restricted to this
                // project's module keys.
                GraphProjectResponse(
                    key,
                    read.kind,
                    read.label,
                    read.icon,
                    read.name,
                    read.dir,
                    read.manifest,
                    matchingUnit(read, units),
                    analysis.longestChain(modules),
                )
            },
            moduleInputs.map { (key, module) ->
                GraphModuleResponse(
                    key,
                    key.substringBefore('|'),
                    module.key,
                    module.name,
                    module.dir,
                    module.manifest,
                    module.application,
                    analysis.dependencyCount(key),
                    analysis.dependentCount(key),
                    analysis.transitiveDependentCount(key),
                    analysis.componentWeight(key),
                )
            },
            edges,
            analysis.longestChain(),
            analysis.cycles,
            reads.flatMap { (read, key) -> read.unread.map { GraphUnreadResponse(key, it.file, it.line, it.text, it.reason) } },
        )
    }

    /**
     * Maps kind "node" to "typescript" and an empty dir to ".". For example, kind "node" with dir
     * "web" gives "typescript:web", returned only if the compiled units contain it and null
     * otherwise.
     */
    private fun matchingUnit(read: ProjectRead, units: Set<String>): String? {
        val dir = read.dir.ifEmpty { "." }
        val kind = if (read.kind == "node") "typescript" else read.kind
        val candidate = "$kind:$dir"
        return candidate.takeIf { it in units }
    }

    private companion object {
        /**
         * Matched against the whole file name.
         */
        val manifestNames = setOf(
            "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts", "libs.versions.toml",
            "pom.xml",
            "package.json", "pnpm-workspace.yaml",
            "Cargo.toml",
            "go.mod", "go.work",
            "pyproject.toml",
            "Package.swift", "Project.swift", "Workspace.swift", "project.pbxproj",
            "CMakeLists.txt",
            "BUILD", "BUILD.bazel", "MODULE.bazel", "WORKSPACE", "WORKSPACE.bazel",
            "composer.json",
            "Gemfile",
            "Makefile",
            "build.sbt", "build.sc", "build.mill",
            "Project.toml",
        )
        /**
         * Matched with endsWith, so any file name carrying one of these extensions counts as a
         * manifest.
         */
        val manifestSuffixes = listOf(
            ".csproj", ".fsproj", ".vbproj", ".sln",
            ".podspec", ".gemspec", ".rockspec",
        )
    }
}
