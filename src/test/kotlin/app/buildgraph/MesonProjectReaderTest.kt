/*
 * Checks MesonProjectReader and MesonSyntax: targets across subdir calls become modules keyed by
 * folder and name, and link_with arguments become edges. The parser test checks node kinds, lines
 * and the inputs it rejects.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MesonProjectReaderTest {
    @Test
    fun `reads targets and their links across subdirs`() {
        val root = tree(
            "meson.build" to """
                project('shop', 'c')
                subdir('lib')
                executable('app', 'main.c', link_with: lib, dependencies: [dep])
            """,
            "lib/meson.build" to """
                lib = static_library('core', 'core.c')
                dep = declare_dependency(link_with: lib)
            """,
        )
        val project = read(MesonProjectReader(), root).single()
        assertEquals("shop", project.name)
        // lib/core takes its folder from subdir('lib'), and only the executable is an application.
        assertEquals(
            listOf(ModuleRead("lib/core", "core", "lib", "lib/meson.build"), ModuleRead("app", "app", "", "meson.build", true)),
            project.modules,
        )
        // The variable lib, set in lib/meson.build, resolves to lib/core, and dependencies: [dep]
        // adds no second edge.
        assertEquals(listOf(EdgeRead("app", "lib/core", "link_with", "main", false, "meson.build", 3)), project.edges)
    }

    @Test
    fun `parses comments, multi-line and nested calls, blocks and assignments`() {
        val text = """
            # a comment with 'quotes' and (
            cc = meson.get_compiler('c')  # trailing comment
            doc = '''two
            lines'''
            if cc.get_id() == 'gcc' and not false
              x = library('x',
                files('a.c', 'b.c'),   # nested call
                link_with: [a, b])
            endif
            foreach n : ['p', 'q']
              y = {'k': n}[0]
            endforeach
        """.trimIndent()
        val tree = MesonSyntax.parse(text)
        val commands = tree.root().all().filter { it.kind == "normal_command" }.toList()
        assertEquals(listOf("library" to 6, "files" to 7), commands.map { tree.text(it.child("command")!!) to it.line })
        // Positional arguments are variableunit nodes, and keyword arguments are pair nodes with
        // key and value children.
        assertEquals(listOf("'x'", "files('a.c', 'b.c')"), commands[0].children().filter { it.kind == "variableunit" }.map { tree.text(it.children().single()) })
        val pair = commands[0].children().single { it.kind == "pair" }
        assertEquals("link_with", tree.text(pair.child("key")!!))
        assertEquals(listOf("a", "b"), pair.child("value")!!.children().map { tree.text(it) })
        val assigned = tree.root().all().filter { it.kind == "operatorunit" }.map { tree.text(it.children().first()) }.toList()
        assertEquals(listOf("cc", "doc", "x", "y"), assigned)

        // An unclosed call, an unclosed string, an if without endif and two calls on one line each
        // throw IllegalArgumentException.
        for (broken in listOf("a = f(1, 2", "x = 'open", "if true\n  f()\n", "f() g()")) {
            assertFailsWith<IllegalArgumentException>(broken) { MesonSyntax.parse(broken) }
        }
    }
}
