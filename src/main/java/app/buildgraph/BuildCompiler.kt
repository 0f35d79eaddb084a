package app.buildgraph

import java.nio.file.Path

/** Finds the build roots (units) of a selection of files. */
class BuildCompiler {
    /** [root] is the tree's folder; each unit is one build root, named `<kind>:<dir>`. */
    class Compiled(val root: String, val units: List<CompiledUnit>)

    class CompiledUnit(val id: String)

    /**
     * The units of [selected] ([path]-relative files): the folders of their manifests, each named by the
     * reader kind of its manifest, with "." for the root folder. A folder below another of the same kind
     * is part of that build, not a root of its own, but for Bazel's, where each workspace file starts one.
     */
    fun compile(path: Path, selected: List<String>): Compiled {
        val workspace = CargoWorkspace(path, selected)
        val manifests = workspace.findByName(*KINDS.keys.toTypedArray()).map { KINDS.getValue(it.substringAfterLast('/')) to CargoWorkspace.parentDir(it) } +
            workspace.findByName("project.pbxproj").filter { it.endsWith(".xcodeproj/project.pbxproj") }
                .map { "xcode" to CargoWorkspace.parentDir(CargoWorkspace.parentDir(it)) }
        val roots = manifests.distinct().filter { (kind, dir) ->
            kind == "bazel" || manifests.none { (otherKind, other) -> otherKind == kind && other != dir && (other.isEmpty() || dir.startsWith("$other/")) }
        }
        return Compiled(path.toAbsolutePath().normalize().toString(), roots.map { (kind, dir) -> CompiledUnit("$kind:${dir.ifEmpty { "." }}") })
    }

    private companion object {
        /** The reader kind of each manifest name; JavaScript and TypeScript manifests give "typescript". */
        val KINDS = mapOf(
            "settings.gradle" to "gradle", "settings.gradle.kts" to "gradle", "build.gradle" to "gradle", "build.gradle.kts" to "gradle",
            "pom.xml" to "maven",
            "package.json" to "typescript", "tsconfig.json" to "typescript",
            "Cargo.toml" to "cargo",
            "go.mod" to "go", "go.work" to "go",
            "pyproject.toml" to "python",
            "MODULE.bazel" to "bazel", "WORKSPACE" to "bazel", "WORKSPACE.bazel" to "bazel",
            ".buckconfig" to "buck2",
            "meson.build" to "meson", "build.ninja" to "ninja", "xmake.lua" to "xmake", "configure.ac" to "autotools",
            "Package.swift" to "swift", "Project.swift" to "xcode", "project.yml" to "xcode",
            "CMakeLists.txt" to "cmake", "Makefile" to "make",
        )
    }
}
