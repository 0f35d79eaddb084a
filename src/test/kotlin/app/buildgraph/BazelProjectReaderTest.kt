/*
 * Checks how BazelProjectReader turns a folder into projects. MODULE.bazel and a nested WORKSPACE
 * each start a project, and declared rules become modules keyed by label. Label attributes become
 * edges carrying the attribute name, scope, exposure, file and line, and labels with no declared
 * target are listed as unread. The second test checks which label spellings resolve and which
 * calls count as rules.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.UnreadRead
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyGraph.Component
import com.altatix.compiler.structure.dependency.DependencyGraph.Dependency
import kotlin.test.Test
import kotlin.test.assertEquals

class BazelProjectReaderTest {

    @Test
    fun readsWorkspaceWithNestedWorkspaceAndTargetsGraph() {
        val root = tree(
            "MODULE.bazel" to """module(name = "shop")""",
            "app/BUILD.bazel" to """
                java_binary(name = "app", deps = ["//lib", ":helper"])
                java_library(name = "helper")
                java_test(
                    name = "app_test",
                    deps = ["//lib"],
                )
            """,
            "lib/BUILD.bazel" to """java_library(name = "lib", exports = ["//model:model"], deps = ["@maven//:guava", "//gen:made_by_macro"])""",
            "model/BUILD.bazel" to """java_library(name = "model")""",
            "tools/WORKSPACE" to "",
            "tools/BUILD" to """sh_binary(name = "run", deps = [":util"])
sh_library(name = "util")""",
        )
        // The graph adds //model:proto, declared by no rule, and its edge. //gen has no BUILD file,
        // so its target stays unread.
        val graph = DependencyGraph(listOf(Component("bazel:."), Component("//model:proto", listOf(Dependency(2))), Component("//lib:lib"), Component("//gen:made_by_macro")))
        // The supplier maps project key bazel:. to a targets graph with components 0 bazel:., 1
        // //model:proto, 2 //lib:lib and 3 //gen:made_by_macro, so Dependency(2) gives
        // //model:proto an edge to //lib:lib.
        val (shop, tools) = BazelProjectReader { mapOf("bazel:." to mapOf("targets" to graph)) }.listProjects(CargoWorkspace(root, filesOf(root)))

        // The root project is named by module(name = ...) and its dir is the empty string.
        assertEquals("shop" to "", shop.name to shop.dir)
        assertEquals(
            listOf("//app:app" to true, "//app:helper" to false, "//app:app_test" to false, "//lib:lib" to false, "//model:model" to false, "//model:proto" to false),
            shop.modules.map { it.key to it.application },
        )
        assertEquals(
            listOf(
                EdgeRead("//app:app", "//lib:lib", "deps", "main", false, "app/BUILD.bazel", 1),
                EdgeRead("//app:app", "//app:helper", "deps", "main", false, "app/BUILD.bazel", 1),
                EdgeRead("//app:app_test", "//lib:lib", "deps", "test", false, "app/BUILD.bazel", 5),
                EdgeRead("//lib:lib", "//model:model", "exports", "main", true, "lib/BUILD.bazel", 1),
                EdgeRead("//model:proto", "//lib:lib", "deps", "main", false, "model/BUILD.bazel"),
            ),
            shop.edges,
        )
        // External @maven labels are neither edges nor unread, so only the target that no BUILD
        // file declares is listed, even though the graph names it.
        assertEquals(listOf("//gen:made_by_macro"), shop.unread.map { it.text })
        // The nested workspace's targets are its own, named after its folder.
        assertEquals("tools" to listOf("//:run", "//:util"), tools.name to tools.modules.map { it.key })
    }

    @Test
    fun labelFormsAndRulesOfBuildFile() {
        val root = tree(
            "WORKSPACE" to "",
            "a/b/BUILD" to """
                load("//:defs.bzl", "macro")
                def macro(name):
                    cc_library(name = name + "_inner")
                if True:
                    cc_library(name = "hidden")
                package(default_visibility = ["//visibility:public"])
                cc_binary(
                    name = "x",
                    srcs = ["x.cc"],
                    deps = select({"//c": [":y"]}) + ["y"],
                    runtime_deps = ["y", "//a/b", "//a/b:z", "//...", "//a/*", "@r//:z", "sub/file", "//a/c"],
                )
                cc_library(name = "y")
                cc_library(name = "b")
                cc_library(name = "z", deps = [z_var, ":b"])
            """,
        )
        val project = read(BazelProjectReader(), root).single()
        // Calls inside def and if blocks are not read as rules, and neither are load and package.
        assertEquals(listOf("//a/b:x", "//a/b:y", "//a/b:b", "//a/b:z"), project.modules.map { it.key })
        assertEquals(
            listOf("x" to "y", "x" to "b", "x" to "z", "z" to "b"),
            project.edges.map { it.from.substringAfter(':') to it.to.substringAfter(':') },
        )
        assertEquals(listOf(UnreadRead("a/b/BUILD", 11, "//a/c", "No target a/c:c is declared in the BUILD files; a macro may make it.")), project.unread)
    }
}
