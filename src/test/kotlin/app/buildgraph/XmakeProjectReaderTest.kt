/*
 * Checks that xmake.lua files are read into modules and dependency edges, following `includes`
 * into other files. The second test calls XmakeParser directly to show which calls count:
 * commented-out calls, calls inside functions, and calls after `target_end` are ignored. It also
 * shows which files are accepted as roots.
 */
package app.buildgraph

import kotlin.test.Test
import kotlin.test.assertEquals

class XmakeProjectReaderTest {
    @Test
    fun `targets of included files become modules with their deps`() {
        // `includes("lib")` names a folder and so reaches lib/xmake.lua. The `binary` kind marks
        // app as an application and `static` does not.
        val root = tree(
            "xmake.lua" to "includes(\"lib\")\ntarget(\"app\")\n    set_kind(\"binary\")\n    add_deps(\"util\")",
            "lib/xmake.lua" to "target(\"util\")\n    set_kind(\"static\")",
        )
        val project = read(XmakeProjectReader(), root).single()
        // util is listed before app because the include comes before `target("app")`.
        assertEquals(listOf(Triple("util", "lib/xmake.lua", false), Triple("app", "xmake.lua", true)), project.modules.map { Triple(it.key, it.manifest, it.application) })
        // The edge takes the line of the `target("app")` declaration, which is 2, not the
        // `add_deps` line, which is 4.
        assertEquals(listOf(Triple("app", "util", 2)), project.edges.map { Triple(it.from, it.to, it.line) })
    }

    @Test
    fun `calls are read outside comments and target scopes`() {
        val root = tree(
            "xmake.lua" to """
                -- target("c1")
                --[==[ target("c2") ]==]
                includes("a/b.lua", "p/*", "xmake.lua")
                target 'x'
                    add_deps("y", [[z]], {public = true}, f("w"))
                    on_load(function (t) t:add_deps("v") end)
                target_end()
                add_deps("u")
            """,
            "a/b.lua" to "target(\"y\") set_kind(\"shared\") includes(\"..\")",
            "p/q/xmake.lua" to "target(\"z\")",
        )
        val scope = CargoWorkspace(root, filesOf(root))
        assertEquals(
            listOf(
                XmakeTarget("y", "shared", emptyList(), "a/b.lua", 1), XmakeTarget("z", null, emptyList(), "p/q/xmake.lua", 1),
                XmakeTarget("x", null, listOf("y", "z"), "xmake.lua", 4),
            ),
            XmakeParser.parseTargets("xmake.lua", scope),
        )
        // The root file is accepted, but p/q/xmake.lua, which the root includes, is not.
        assertEquals(listOf(true, false), listOf("xmake.lua", "p/q/xmake.lua").map { XmakeParser.accepts(it, scope) })
    }
}
