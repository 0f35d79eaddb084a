/*
 * Reads Buck2 projects from a workspace. Each in-scope .buckconfig becomes one project whose
 * modules are the rules declared in its packages' build files. BuckConfigReader supplies the
 * config, the cell names and the package list. Every build file is then parsed, and each rule
 * becomes a module keyed cell//package:name. Each deps or exported_deps label is resolved with
 * resolveLabel and checked against the set of module keys: a match becomes an edge, and a failure
 * becomes an unread entry.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.sourceparser.bazel.BuildRule
import com.altatix.sourceparser.bazel.StarlarkString

class Buck2ProjectReader : ProjectReader {

    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val configFiles = workspace.findByName(".buckconfig")
            .filter { BuckConfigReader.isInScope(it, workspace) }
        // A config whose readProject returns null produces no project.
        return configFiles.mapNotNull { readProject(workspace, it) }
    }

    private fun readProject(
        workspace: CargoWorkspace,
        configPath: String,
    ): ProjectRead? {
        val reader = BuckConfigReader(CargoWorkspace.parentDir(configPath))
        val config = reader.readConfig(workspace)
        val cellPaths = reader.readCellPaths(workspace, config)
        val cellNames = cellPaths.map { it.first }.toSet()
        val packages = reader.readPackages(workspace, config)

        // Parse every build file in the project with the Starlark parser.
        val parsed = packages.mapNotNull { (cell, pkg, buildFile) ->
            val text = workspace.readFile(buildFile) ?: return@mapNotNull null
            // A build file that cannot be read or fails to parse is skipped, so its rules yield no
            // modules, and labels pointing at them are reported as undeclared.
            val rules = runCatching { StarlarkParser.parse(StarlarkSource.parse("starlark", text)) }
                .getOrNull() ?: return@mapNotNull null
            Triple(cell, pkg, buildFile) to rules
        }

        val modules = parsed.flatMap { (pkg, rules) ->
            val (cell, packagePath, buildFile) = pkg
            rules.map { rule ->
                // The canonical key is fully qualified; the display id is the short
                // form, cell-prefixed outside the root cell.
                val key = "$cell//$packagePath:${rule.name}"
                // With cell root as config.root and rule core, package lib/a gives key
                // root//lib/a:core and display lib/a:core. The root package gives :core. A cell
                // named third gives third//lib/a:core for both.
                val display = when {
                    cell != config.root -> key
                    packagePath.isEmpty() -> ":${rule.name}"
                    else -> "$packagePath:${rule.name}"
                }
                ModuleRead(
                    key = key,
                    name = display,
                    dir = CargoWorkspace.parentDir(buildFile),
                    manifest = buildFile,
                    application = rule.kind.endsWith("_binary"),
                )
            }
        }
        // A set gives constant-time membership checks in the label loop below.
        val moduleKeys = modules.map { it.key }.toSet()

        val unread = mutableListOf<UnreadRead>()
        val edges = mutableListOf<EdgeRead>()
        for ((pkg, rules) in parsed) {
            val (cell, packagePath, buildFile) = pkg
            for (rule in rules) {
                // This must be built exactly like key above, or self-references would no longer
                // match and would be recorded as edges.
                val self = "$cell//$packagePath:${rule.name}"
                for (attr in DEP_ATTRIBUTES) {
                    for (label in rule.labels[attr] ?: emptyList()) {
                        val target = resolveLabel(cell, packagePath, label.text)
                        // The cases are checked in order, so a label in a foreign cell is dropped
                        // before the declared-target check can mark it unread. An edge's scope is
                        // test when the depending rule's kind ends in _test, and main otherwise.
                        when {
                            // A label that is not a plain :name/target label
                            // cannot be resolved statically.
                            target == null -> unread += UnreadRead(
                                buildFile,
                                label.line,
                                label.text,
                                "Not a label of the form :name, //package:name " +
                                    "or cell//package:name.",
                            )
                            // A target outside the project's cells is not part
                            // of this graph.
                            target.substringBefore("//") !in cellNames -> Unit
                            // A rule depending on itself adds no edge.
                            target == self -> Unit
                            // A target that no parsed build file declares is
                            // recorded as unread.
                            target !in moduleKeys -> unread += UnreadRead(
                                buildFile,
                                label.line,
                                label.text,
                                "No target ${target.substringAfter("//")} is " +
                                    "declared in the build files; a macro may make it.",
                            )
                            else -> edges += EdgeRead(
                                from = self,
                                to = target,
                                kind = attr,
                                scope = if (rule.kind.endsWith("_test")) "test" else "main",
                                exposed = attr == "exported_deps",
                                file = buildFile,
                                line = label.line,
                            )
                        }
                    }
                }
            }
        }

        // A config with at most one rule and no edges yields no project.
        if (modules.size < 2 && edges.isEmpty()) return null
        // The name is the config directory's last segment. When the config sits at the workspace
        // root, this falls back to the root's file name, then to Buck2.
        val dir = CargoWorkspace.parentDir(configPath)
        return ProjectRead(
            kind = "buck2",
            label = "Buck2 project",
            icon = "buck2",
            name = dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Buck2" },
            dir = dir,
            manifest = configPath,
            modules = modules,
            edges = edges.distinct(),
            unread = unread,
        )
    }

    companion object {
        /** The rule attributes whose values are build-graph edges. */
        private val DEP_ATTRIBUTES = listOf("deps", "exported_deps")

        /**
         * Resolves a label to its fully qualified cell//package:name form, or
         * returns null for labels without a target, wildcards and recursive
         * patterns.
         */
        fun resolveLabel(cell: String, packagePath: String, label: String): String? {
            // For cell root and package lib/a, :util gives root//lib/a:util. //lib/b:x gives
            // root//lib/b:x, and other//p:q is returned unchanged. //lib/b (no colon), //lib:*,
            // //lib/... and p:q (no //) all give null.
            if (':' in label && '*' !in label && !label.endsWith("...")) {
                return when {
                    label.startsWith(":") -> "$cell//$packagePath$label"
                    label.startsWith("//") -> cell + label
                    "//" in label -> label
                    else -> null
                }
            }
            return null
        }
    }
}
