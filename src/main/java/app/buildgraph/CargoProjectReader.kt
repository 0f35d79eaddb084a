/*
 * Turns each Cargo manifest found in a CargoWorkspace into a ProjectRead of target modules and
 * dependency edges. listProjects reads and parses every Cargo.toml, and readProject resolves lib,
 * bin, test, example, bench and build-script targets against the manifest's directory, using the
 * files beneath it to find default targets. Edges are derived afterwards from the prefix of each
 * module key, so keys must keep their "kind:name" form.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Builds a [ProjectRead] from a Cargo manifest: explicit `[lib]`/`[[bin]]` targets
 * plus auto-discovered files under `src/bin`, `tests`, `examples` and `benches`,
 * a build script, and edges from targets to the library and from the library
 * (or, without one, every target) to the build script.
 */
class CargoProjectReader : ProjectReader {

    /** Every `Cargo.toml` read as TOML; one that can't be read or parsed gives no project. */
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> =
        workspace.findByName("Cargo.toml").mapNotNull { path ->
            val text = workspace.readFile(path) ?: return@mapNotNull null
            // A manifest that fails to parse is dropped instead of failing the whole listing.
            val manifest = runCatching { toml.readTree(text) }.getOrNull() ?: return@mapNotNull null
            readProject(workspace, path, manifest)
        }

    /**
     * Initialised at construction, so it is ready before listProjects is first called.
     */
    private val toml = TomlMapper()

    fun readProject(
        workspace: CargoWorkspace,
        manifestPath: String,
        manifest: JsonNode,
    ): ProjectRead? {
        // A package without a non-blank name yields no project at all.
        val packageName = manifest.path("package").path("name").asString()
            ?.takeIf { it.isNotBlank() } ?: return null
        val baseDir = CargoWorkspace.parentDir(manifestPath)
        // Paths relative to the manifest's directory, e.g. base "crates/a" and file
        // "crates/a/src/lib.rs" give "src/lib.rs"; every default-target check compares against
        // this set.
        val pathSet = workspace.filesUnder(baseDir).map { p -> relativeTo(baseDir, p) }.toHashSet()

        fun resolve(rel: String): String = resolveAgainst(baseDir, rel)

        val modules = ArrayList<ModuleRead>()

        val libSection = manifest.path("lib")
        val libRelPath = libSection.path("path").asString()?.takeIf { it.isNotBlank() }
            ?: "src/lib.rs".takeIf { it in pathSet }
        // An empty [lib] table alone still adds the library, pointing at src/lib.rs even when that
        // file is absent.
        if (libRelPath != null || libSection.isObject) {
            val libPackageName = libSection.path("name").asString()?.takeIf { it.isNotBlank() }
                ?: packageName.replace('-', '_')
            modules += ModuleRead(
                "lib:$libPackageName", "lib", baseDir,
                resolve(libRelPath ?: "src/lib.rs")
            )
        }

        // Insertion order keeps src/main.rs first, and a later [[bin]] with the same name replaces
        // the path but keeps that position.
        val targetNames = LinkedHashMap<String, String>()
        if ("src/main.rs" in pathSet) targetNames[packageName] = "src/main.rs"
        val binSections = manifest.path("bin")
        if (binSections.isArray) binSections.values().forEach { section ->
            val name = section.path("name").asString()?.takeIf { it.isNotBlank() } ?: return@forEach
            // Without a path, a [[bin]] keeps an earlier path under the same name, such as the
            // package name mapped to src/main.rs, before falling back to src/bin/<name>.rs.
            val relPath = section.path("path").asString()?.takeIf { it.isNotBlank() }
                ?: targetNames[name]
                ?: "src/bin/$name.rs"
            targetNames[name] = relPath
        }
        // Discovered files never override bins named in the manifest.
        findTargetsIn(pathSet, "src/bin").forEach { (name, relPath) ->
            targetNames.putIfAbsent(name, relPath)
        }
        targetNames.forEach { (name, relPath) ->
            modules += ModuleRead("bin:$name", name, baseDir, resolve(relPath), true)
        }

        listOf("test" to "tests", "example" to "examples", "bench" to "benches")
            .forEach { (kind, dir) ->
                findTargetsIn(pathSet, dir).forEach { (name, relPath) ->
                    modules += ModuleRead("$kind:$name", "$dir/$name", baseDir, resolve(relPath))
                }
            }

        // `build = false` turns the build script off; a string names its file.
        val build = manifest.path("package").path("build")
        // Without build = false, a non-blank string from the manifest wins; otherwise build.rs is
        // used only if it exists.
        val buildRelPath = if (build.isBoolean && !build.asBoolean()) null
            else build.stringValue(null)?.takeIf { it.isNotBlank() } ?: "build.rs".takeIf { it in pathSet }
        if (buildRelPath != null) modules += ModuleRead(
            "custom-build:build-script-build", "build.rs", baseDir,
            resolve(buildRelPath)
        )

        // A manifest with no targets produces no project.
        if (modules.isEmpty()) return null

        // The library and build script are each added at most once, so the first match is the only
        // one.
        val libraryTarget = modules.firstOrNull { it.key.startsWith("lib:") }?.key
        val buildScriptTarget = modules.firstOrNull { it.key.startsWith("custom-build:") }?.key

        val edges = ArrayList<EdgeRead>()
        modules.forEach { module ->
            val category = module.key.substringBefore(':')
            // A bin gets an edge to the library with scope "main" and flag true; tests, examples
            // and benches get "test" and false.
            if (libraryTarget != null && category != "lib" && category != "custom-build") {
                edges += EdgeRead(
                    module.key, libraryTarget, "uses the library",
                    if (category == "bin") "main" else "test",
                    category == "bin", manifestPath
                )
            }
            if (buildScriptTarget != null && category != "custom-build"
                && (category == "lib" || libraryTarget == null)
            ) {
                edges += EdgeRead(
                    module.key, buildScriptTarget, "build script", "build", true,
                    manifestPath
                )
            }
        }

        return ProjectRead(
            "cargo", "Cargo", "cargo", packageName, baseDir, manifestPath,
            modules, edges
        )
    }

    /**
     * Matches dir/<name>.rs and dir/<name>/main.rs, e.g. "tests/it/main.rs" gives the name "it"; a
     * name found both ways keeps one entry, and results are sorted by name.
     */
    private fun findTargetsIn(names: Set<String>, dir: String): List<Pair<String, String>> {
        val found = ArrayList<Pair<String, String>>()
        names.forEach { path ->
            val rest = path.removePrefix("$dir/")
            // removePrefix leaves paths outside dir unchanged, which is how they are skipped.
            if (rest == path) return@forEach
            when {
                !rest.contains('/') && rest.endsWith(".rs") -> found += rest.removeSuffix(".rs") to path
                rest.count { it == '/' } == 1 && rest.endsWith("/main.rs") ->
                    found += rest.substringBefore('/') to path
            }
        }
        val seen = HashSet<String>()
        return found.sortedBy { it.first }.filter { seen.add(it.first) }
    }

    /**
     * An empty base means the manifest sits at the tree root, so paths are already relative.
     */
    private fun relativeTo(base: String, path: String): String =
        if (base.isEmpty()) path else path.removePrefix("$base/")

    private fun resolveAgainst(base: String, path: String): String =
        CargoWorkspace.joinPath(base, path)
}
