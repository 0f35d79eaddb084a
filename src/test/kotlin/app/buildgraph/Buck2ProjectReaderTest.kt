/*
 * Checks Buck2ProjectReader: cells named in .buckconfig map to folders, and each build file's rule
 * calls become modules. Label strings become edges between cell-qualified keys, with malformed or
 * undeclared labels reported as unread. The second test covers a renamed root cell, a cell outside
 * the tree, a cell with its own config and the buildfile name setting.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.UnreadRead
import kotlin.test.Test
import kotlin.test.assertEquals

class Buck2ProjectReaderTest {

    @Test
    fun readsProjectWithTwoCells() {
        val root = tree(
            ".buckconfig" to """
                [cells]
                  root = .
                  prelude = prelude
            """,
            "app/BUCK" to """
                rust_binary(name = "app", deps = ["//lib:lib", "prelude//rust:tools"])
                rust_test(name = "app_test", deps = [":app", "//lib", "//lib:gone"])
            """,
            "lib/BUCK" to """rust_library(name = "lib", exported_deps = ["prelude//rust:tools"])""",
            "prelude/rust/BUCK" to """toolchain(name = "tools", exported_deps = [":cc"])
toolchain(name = "cc")""",
        )
        val project = read(Buck2ProjectReader(), root).single()
        // Root-cell targets are named package:name without a cell, other cells keep theirs, and
        // only rust_binary is an application.
        assertEquals(
            listOf("app:app" to true, "app:app_test" to false, "lib:lib" to false, "prelude//rust:tools" to false, "prelude//rust:cc" to false),
            project.modules.map { it.name to it.application },
        )
        // Edge ends are cell-qualified, so //lib:lib becomes root//lib:lib and :app resolves
        // within the app package; exported_deps edges are exposed and rust_test edges are test
        // scope.
        assertEquals(
            listOf(
                EdgeRead("root//app:app", "root//lib:lib", "deps", "main", false, "app/BUCK", 1),
                EdgeRead("root//app:app", "prelude//rust:tools", "deps", "main", false, "app/BUCK", 1),
                EdgeRead("root//app:app_test", "root//app:app", "deps", "test", false, "app/BUCK", 2),
                EdgeRead("root//lib:lib", "prelude//rust:tools", "exported_deps", "main", true, "lib/BUCK", 1),
                EdgeRead("prelude//rust:tools", "prelude//rust:cc", "exported_deps", "main", true, "prelude/rust/BUCK", 1),
            ),
            project.edges,
        )
        assertEquals(
            listOf(
                UnreadRead("app/BUCK", 2, "//lib", "Not a label of the form :name, //package:name or cell//package:name."),
                UnreadRead("app/BUCK", 2, "//lib:gone", "No target lib:gone is declared in the build files; a macro may make it."),
            ),
            project.unread,
        )
    }

    @Test
    fun configCellsAndBuildFileNames() {
        val root = tree(
            // The root cell is named "main"; "ext" lies outside the tree and "third" has its own config.
            "repo/.buckconfig" to """
                # comment
                [cells]
                  main = .
                  third = ../third_party
                  ext = ../../outside
                [buildfile]
                  name = TARGETS
            """,
            "repo/TARGETS" to """cc_binary(name = "bin", deps = ["//a:lib", "ext//x:y", "third//z:z"])""",
            "repo/a/TARGETS" to """cc_library(name = "lib")""",
            // TARGETS.v2 wins over TARGETS in one folder, and BUCK is not a build file of this cell.
            "repo/a/TARGETS.v2" to """cc_library(name = "lib")
cc_library(name = "v2")""",
            "repo/b/BUCK" to """cc_library(name = "ignored")""",
            "third_party/.buckconfig" to "[buildfile]\nname = BUILD",
            "third_party/z/BUILD" to """cc_library(name = "z")""",
        )
        val project = read(Buck2ProjectReader(), root).single()
        assertEquals("repo" to "repo/.buckconfig", project.name to project.manifest)
        // The root package's target shows as :bin. a/TARGETS.v2 is read instead of a/TARGETS,
        // giving lib once plus v2. third_party is read with its own buildfile name BUILD, and
        // repo/b/BUCK yields nothing.
        assertEquals(listOf(":bin", "a:lib", "a:v2", "third//z:z"), project.modules.map { it.name })
        // ext//x:y points outside the tree and yields neither an edge nor an unread entry, while
        // //a:lib takes the root cell name main.
        assertEquals(listOf("main//a:lib", "third//z:z"), project.edges.map { it.to })
        assertEquals(emptyList(), project.unread)
    }
}
