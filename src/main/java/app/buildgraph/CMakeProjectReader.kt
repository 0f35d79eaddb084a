/*
 * Finds the top-level CMake directories in a workspace and turns each configured build tree's
 * cmake-file-api reply into a ProjectRead of target modules and dependency edges. listProjects
 * picks the roots, and loadCodemodel chooses the most recently configured build dir and reads its
 * codemodel. buildProjectRead then reads each target's reply file to build modules and edges,
 * using resolveSourceLocation to map a target's backtrace to a file and line. readJson and
 * listEntries turn I/O and parse failures into null or an empty list, so a broken build dir is
 * simply skipped.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Detects CMake projects and derives the build graph from the **cmake-file-api codemodel**: a
 * configured tree's `.cmake/api/v1/reply` holds the real targets and their dependency edges.
 * Only a *configured* build dir is usable — an unconfigured project yields no graph.
 */
class CMakeProjectReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val cmakeRoots = workspace.findByName("CMakeLists.txt").map { CargoWorkspace.parentDir(it) }

        // Treat only TOP-LEVEL CMake dirs — skip any nested under another (subprojects belong to root).
        val rootsSet = cmakeRoots.toSet()
        // A root is dropped when another root is its ancestor. For roots "app", "app/sub" and
        // "app2", only "app/sub" is dropped, because the "/" suffix keeps "app2" from matching
        // "app". An empty root (the workspace root) hides every other root.
        val topLevel = cmakeRoots.filter { d -> rootsSet.none { o -> o != d && (o.isEmpty() || d.startsWith("$o/")) } }
            .distinct()

        // A root with no readable codemodel in any candidate build dir yields no project.
        return topLevel.mapNotNull { root ->
            val reply = loadCodemodel(workspace, root) ?: return@mapNotNull null
            buildProjectRead(workspace, root, reply.first, reply.second)
        }
    }

    /** The build dir and codemodel of the most-recently-configured build dir under [root]. */
    private fun loadCodemodel(workspace: CargoWorkspace, root: String): Pair<Path, JsonNode>? {
        val rootPath = workspace.root.resolve(root)
        // Candidates are root/build, every cmake-build-* directory under root, and every directory
        // under root/out/build. A directory that is missing contributes nothing.
        val candidates = listOf(rootPath.resolve("build")) +
            listEntries(rootPath).filter { it.name.startsWith("cmake-build-") } +
            listEntries(rootPath.resolve("out/build"))

        // Within one reply dir, the latest index is the largest name. Across build dirs, the
        // winner is the one whose index file has the newest modification time.
        return candidates.mapNotNull { buildDir ->
            val reply = buildDir.resolve(".cmake/api/v1/reply")
            // Two-step: read the latest index, then the codemodel referenced from the matching `objects[]` slot.
            val latestIndex = listEntries(reply, true).filter { it.name.startsWith("index-") && it.name.endsWith(".json") }.maxByOrNull { it.name }
                ?: return@mapNotNull null
            val index = readJson(latestIndex) ?: return@mapNotNull null
            val codemodelObj = index.path("objects")
                .firstOrNull { it.path("kind").asString("") == "codemodel" } ?: return@mapNotNull null
            val codemodelFile = codemodelObj.path("jsonFile").asString("").ifEmpty { return@mapNotNull null }
            val codemodel = readJson(reply.resolve(codemodelFile)) ?: return@mapNotNull null
            Triple(buildDir, codemodel, Files.getLastModifiedTime(latestIndex).toMillis())
        }.maxByOrNull { it.third }?.let { it.first to it.second }
    }

    private fun buildProjectRead(
        workspace: CargoWorkspace,
        root: String,
        buildDir: Path,
        codemodel: JsonNode,
    ): ProjectRead? {
        val reply = buildDir.resolve(".cmake/api/v1/reply")

        // Resolve every codemodel target's details (name, type, backtrace, deps) once.
        val targetRefs = codemodel.path("configurations").firstOrNull()?.path("targets")?.toList().orEmpty()
        // Only the first configuration's targets are used. A target whose reply file cannot be
        // read is dropped, as is any UTILITY target.
        val details: List<Pair<String, JsonNode>> = targetRefs.mapNotNull { ref ->
            val file = ref.path("jsonFile").asString("")
            readJson(reply.resolve(file))?.let { ref.path("id").asString("") to it }
        }.filter { it.second.path("type").asString("") != "UTILITY" } // skip utility targets

        // Maps target id to display name, using the id itself when the target has no name.
        val idToName = details.associate { it.first to it.second.path("name").asString(it.first) }
        val manifest = CargoWorkspace.joinPath(root, "CMakeLists.txt")

        // Falls back to the root CMakeLists.txt when a target's source file can't be resolved.
        val modules = details.map { (id, t) ->
            val (file, _) = resolveSourceLocation(t, root)
            val name = idToName.getValue(id)
            ModuleRead(
                key = name, name = name,
                dir = CargoWorkspace.parentDir(file ?: manifest),
                manifest = file ?: manifest,
                application = t.path("type").asString("") == "EXECUTABLE",
            )
        }

        // A dependency on a target missing from idToName (a utility or unreadable target) produces
        // no edge. distinct removes repeated identical edges.
        val edges = details.flatMap { (id, t) ->
            val (file, line) = resolveSourceLocation(t, root)
            t.path("dependencies").mapNotNull { dep ->
                val dependencyName = idToName[dep.path("id").asString("")] ?: return@mapNotNull null
                EdgeRead(idToName.getValue(id), dependencyName, "target_link_libraries", "main", false, file ?: manifest, line)
            }
        }.distinct()

        // A lone module with no edges is not reported as a project.
        if (modules.size < 2 && edges.isEmpty()) return null

        // The name falls back from the codemodel's first project name, to the root's last path
        // segment, to the workspace directory name, and finally to "CMake". For example, an empty
        // root with no project name uses the workspace directory name.
        val name = codemodel.path("configurations").firstOrNull()?.path("projects")
            ?.firstOrNull()?.path("name")?.asString("").orEmpty()
            .ifEmpty { root.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "CMake" } }

        return ProjectRead(
            kind = "cmake", label = "CMake project", icon = "cmake",
            name = name, dir = root, manifest = manifest,
            modules = modules, edges = edges,
        )
    }

    /**
     * The project-relative source file and line of [target]'s backtrace node; an absolute or empty
     * file path yields no file.
     */
    private fun resolveSourceLocation(target: JsonNode, root: String): Pair<String?, Int?> {
        val graph = target.path("backtraceGraph")
        // With no integer backtrace, both file and line are null, and callers fall back to the
        // root CMakeLists.txt with no line.
        val idx = target.path("backtrace").takeIf { it.isInt }?.asInt() ?: return null to null
        val node = graph.path("nodes").path(idx)
        // Absolute paths, also those with a drive letter, are rejected because the file is joined
        // onto the project-relative root.
        val fileRaw = node.path("file").takeIf { f -> f.isInt }?.let { f ->
            graph.path("files").path(f.asInt()).asString("").takeIf { it.isNotEmpty() && !it.startsWith("/") && it.getOrNull(1) != ':' }
        }
        val file = fileRaw?.let { CargoWorkspace.joinPath(root, it) }
        val line = node.path("line").takeIf { it.isInt }?.asInt()
        return file to line
    }

    /**
     * Any read or parse error yields null rather than throwing.
     */
    private fun readJson(path: Path): JsonNode? =
        runCatching { Json.mapper.readTree(Files.readString(path)) }.getOrNull()

    private fun listEntries(dir: Path, files: Boolean = false): List<Path> {
        if (!Files.isDirectory(dir)) return emptyList()
        return runCatching {
            // use closes the directory stream. The files flag selects regular files, and otherwise
            // only subdirectories are kept.
            Files.list(dir).use { it.filter { p -> if (files) Files.isRegularFile(p) else Files.isDirectory(p) }.toList() }
        }.getOrDefault(emptyList())
    }
}
