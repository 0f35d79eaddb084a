package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.projectmodel.go.GoMod

/**
 * Reads ONE Go module from its `go.mod`: one package per folder below the module
 * root, and the imports between them. Source files under `vendor/`, `testdata/`,
 * hidden or `_` folders, or under the folder of a nested module are skipped.
 */
object GoModuleReader {
    fun readGoModule(
        workspace: CargoWorkspace,
        goModFile: String,
        goMod: GoMod,
        loadedModFiles: Set<String>,
    ): ProjectRead? {
        // A go.mod without a module path yields no project.
        val modulePath = goMod.modulePath() ?: return null
        // The root folder is empty when go.mod sits at the workspace root, so every prefix below
        // is built only when it is non-empty.
        val rootDir = CargoWorkspace.parentDir(goModFile)

        // Folders of the other go.mod files below this module's root.
        val nestedModuleDirs =
            loadedModFiles
                .map { CargoWorkspace.parentDir(it) }
                .filter { it != rootDir && (rootDir.isEmpty() || it.startsWith("$rootDir/")) }
                .toSet()

        val files: List<String> =
            workspace
                .filesUnder(rootDir)
                .filter { it.endsWith(".go") && relevantFile(rootDir, it, nestedModuleDirs) }
                .toList()
        // A module with no Go source of its own is not reported.
        if (files.isEmpty()) return null

        // Group files by folder, shallowest folder first, then by name.
        val byDir =
            files.groupBy { CargoWorkspace.parentDir(it) }.toSortedMap(
                compareBy<String> { it.count { c -> c == '/' } }
                    .thenBy { it },
            )

        // With module path "ex.com/m" and root "svc", folder "svc/a/b" shows as "ex.com/m/a/b",
        // which is also how other packages import it.
        val displayDir: (String) -> String = { dir ->
            if (dir == rootDir) {
                modulePath
            } else {
                modulePath + "/" + dir.removePrefix(if (rootDir.isEmpty()) "" else rootDir + "/")
            }
        }

        // Parse every file once, in parallel.
        val parsed: Map<String, PackageInfo> =
            files
                .parallelStream()
                .map { file ->
                    val info = workspace.readFile(file)?.let(::parsePackage) ?: PackageInfo(null, emptyList())
                    file to info
                }.toList()
                .toMap()

        // 1. One module per folder. Its entry point is `main.go` if there is one, else the first
        // non-test file.
        val modules =
            byDir.map { (dir, pkgFiles) ->
                val nonTest = pkgFiles.filterNot { it.endsWith("_test.go") }.sorted()
                val hasMain = nonTest.any { parsed.getValue(it).packageName == "main" }

                val importPath =
                    if (dir == rootDir) {
                        // The root package takes the last segment of the module path, e.g. "m" for
                        // "ex.com/m".
                        modulePath.substringAfterLast('/')
                    } else {
                        dir.removePrefix(if (rootDir.isEmpty()) "" else rootDir + "/")
                    }
                // When a folder holds only test files, the first of them serves as the entry
                // point.
                ModuleRead(
                    displayDir(dir),
                    importPath,
                    dir,
                    nonTest.firstOrNull { it.endsWith("/main.go") || it == "main.go" } ?: nonTest.firstOrNull() ?: pkgFiles.sorted().first(),
                    hasMain,
                )
            }

        // 2. Edges between the packages of this module. An import of this module's path
        // that matches no package found here is reported as unread.
        val modulesByKey = modules.associateBy { it.key }
        // Linked maps keep first-seen order, so results do not depend on the parallel parse.
        val dangling = linkedMapOf<String, Pair<UnreadRead, MutableSet<String>>>()
        val edges = linkedMapOf<Triple<String, String, String>, EdgeRead>()
        byDir.forEach { (dir, pkgFiles) ->
            val fromKey = displayDir(dir)
            // Files are sorted so the file and line kept for each edge or unread import are
            // stable.
            pkgFiles.sorted().forEach { file ->
                val isTest = file.endsWith("_test.go")
                parsed.getValue(file).imports.forEach { (importPath, line) ->
                    if (importPath != modulePath && !importPath.startsWith("$modulePath/")) return@forEach

                    val target = modulesByKey[importPath]
                    if (target == null) {
                        // Only the first file and line are kept; later files are counted for the
                        // message.
                        dangling.getOrPut(importPath) {
                            UnreadRead(file, line, "import \"$importPath\"", "") to
                                linkedSetOf()
                        }.second.add(file)
                    } else if (target.key != fromKey) {
                        val scope = if (isTest) "test" else "main"
                        // The first importing file and line win for each package pair and scope.
                        edges.putIfAbsent(
                            Triple(fromKey, target.key, scope),
                            EdgeRead(
                                fromKey,
                                target.key,
                                "import",
                                scope,
                                !isTest,
                                file,
                                line,
                            ),
                        )
                    }
                }
            }
        }

        // A test edge is dropped when a main edge joins the same two packages.
        val keptEdges = edges.values.filter { it.scope == "main" || Triple(it.from, it.to, "main") !in edges }

        return ProjectRead(
            "go",
            "Go module",
            "go",
            modulePath.substringAfterLast('/'),
            rootDir,
            goModFile,
            modules,
            keptEdges,
            dangling.map { (importPath, where) ->
                val (read, importingFiles) = where
                // "ex.com/m/gen/pb" gives "gen/pb"; importing the module path itself gives "",
                // shown as ".".
                val rel = importPath.removePrefix(modulePath).removePrefix("/")
                read.copy(
                    reason =
                        "No package of this module is in " +
                            "${rel.ifEmpty { "." }} in this folder" +
                            (
                                if (importingFiles.size > 1) {
                                    " (and ${importingFiles.size - 1} other file${if (importingFiles.size > 2) "s" else ""})"
                                } else {
                                    ""
                                }
                            ) +
                            ": it may be generated and not made yet, or ignored.",
                )
            },
        )
    }

    /** Whether a file lies outside ignored folders and outside the folders of nested modules. */
    private fun relevantFile(
        rootDir: String,
        file: String,
        dirs: Set<String>,
    ): Boolean {
        val dir = CargoWorkspace.parentDir(file)
        // Only segments below the root are checked, so an ignored name above the root does not
        // drop the module.
        val rel = if (rootDir.isEmpty()) dir else dir.removePrefix(rootDir).removePrefix("/")
        val segments = rel.split('/').filter { it.isNotEmpty() }
        if (segments.any { it in NON_SOURCE_DIRS || it.startsWith('.') || it.startsWith('_') }) return false
        // The "/" suffix keeps nested module "a/b" from excluding the sibling folder "a/bc".
        return dirs.all { dir != it && !dir.startsWith("$it/") }
    }

    private val NON_SOURCE_DIRS = setOf("vendor", "testdata")

    private class PackageInfo(
        val packageName: String?,
        val imports: List<Pair<String, Int>>,
    )

    /** Package name and its imports - the import specs, not the groups - with their lines. */
    private fun parsePackage(source: String): PackageInfo? {
        val tree = runCatching { StarlarkSource.parse("go", source) }.getOrNull() ?: return null
        val packageName =
            tree.root().children().firstOrNull { it.kind == "package_clause" }
                ?.children()?.firstOrNull { it.kind == "package_identifier" }
                ?.let(tree::text)
        val imports =
            tree
                .root()
                .children()
                .filter { it.kind == "import_declaration" }
                .flatMap { decl -> decl.all().filter { it.kind == "import_spec" } }
                .mapNotNull { spec ->
                    val path = spec.child("path") ?: return@mapNotNull null
                    (tree.text(path).trim().takeIf { it.length >= 2 }?.substring(1)?.dropLast(1)?.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null) to spec.line
                }
        return PackageInfo(packageName, imports)
    }
}
