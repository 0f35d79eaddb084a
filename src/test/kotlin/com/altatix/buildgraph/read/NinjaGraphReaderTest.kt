package com.altatix.buildgraph.read

import app.NinjaFileMatcher
import app.buildgraph.CargoWorkspace
import app.buildgraph.NinjaSyntax
import app.buildgraph.filesOf
import app.buildgraph.read
import app.buildgraph.tree
import kotlin.test.Test
import kotlin.test.assertEquals

class NinjaGraphReaderTest {
    @Test
    fun `reads linked targets through their objects`() {
        val root = tree(
            "build.ninja" to """
                rule cc
                  command = cc -c ${'$'}in -o ${'$'}out
                rule link
                  command = cc ${'$'}in -o ${'$'}out
                build util.o: cc util.c
                build libutil.a: ar util.o
                build main.o: cc main.c | config.h || stamp
                build my${'$'} app: link main.o | libutil.a
            """,
        )
        val project = read(NinjaGraphReader(), root).single()
        assertEquals(
            listOf(ModuleRead("libutil.a", "libutil.a", "", "build.ninja"), ModuleRead("my app", "my app", "", "build.ninja", true)),
            project.modules,
        )
        assertEquals(listOf(EdgeRead("my app", "libutil.a", "input", "main", false, "build.ninja", 8)), project.edges)
    }

    @Test
    fun `parses lists across continuations, escapes and comments`() {
        val d = '$'
        val text = "# build x: no rule\nbuilddir = out\nrule cc\n  command = cc $d\n    -c\r\n" +
            "build a${d}:b.o c.o | a.d : cc x${d} y.c ${d}\n   z.c | h.h || s |@ v\r\n  flags = -g\nbuild q: phony\n"
        val tree = NinjaSyntax.parse(text)
        val builds = tree.root().children()
        assertEquals(listOf(6, 9), builds.map { it.line })
        assertEquals(
            listOf("identifier" to "cc", "outputs/explicit" to "a$d:b.o c.o", "outputs/implicit" to "a.d", "dependencies/explicit" to "x$d y.c",
                "dependencies/explicit" to "z.c", "dependencies/implicit" to "h.h", "dependencies/order-only" to "s", "dependencies/validation" to "v"),
            builds[0].children().sortedBy { it.field == null }.map { listOfNotNull(it.kind, it.mode).joinToString("/") to tree.text(it) },
        )
    }

    @Test
    fun `skips build files that CMake or Meson wrote`() {
        val root = tree(
            "hand/build.ninja" to "build a: cc b",
            "cm/build.ninja" to "build a: cc b", "cm/CMakeCache.txt" to "",
            "ms/build.ninja" to "build a: cc b", "ms/meson-private/coredata.dat" to "",
            "gen/build.ninja" to "# CMAKE generated file: DO NOT EDIT!\nbuild a: cc b",
        )
        val scope = CargoWorkspace(root, filesOf(root))
        assertEquals(listOf("hand/build.ninja"), scope.findByName("build.ninja").filter { NinjaFileMatcher.matches(it, scope) })
    }
}
