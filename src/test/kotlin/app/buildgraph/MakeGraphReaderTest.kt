/*
 * Checks MakeGraphReader and MakeParser: rules with real targets become modules and prerequisite
 * edges, while other makefile lines are skipped.
 */
package app.buildgraph

import kotlin.test.Test
import kotlin.test.assertEquals

class MakeGraphReaderTest {
    @Test
    fun `real targets become modules and their prerequisites edges`() {
        val root = tree("Makefile" to "CC = cc\n.PHONY: all\nall: app\napp: main.o libutil.a\n\t\$(CC) -o \$@ \$^\nlibutil.a: util.o\n%.o: %.c\n\t\$(CC) -c \$<")
        val project = read(MakeGraphReader(), root).single()
        // .PHONY, the %.o pattern rule and the CC assignment give no module, and main.o has no
        // rule, so it gives neither a module nor an edge.
        assertEquals(listOf("all", "app", "libutil.a"), project.modules.map { it.key })
        assertEquals(listOf("all" to "app" to 3, "app" to "libutil.a" to 4), project.edges.map { it.from to it.to to it.line })
    }

    @Test
    fun `only rule lines give targets`() {
        val text = """
            a b: c \
              d | e  # a comment: x
            	echo x: y
            # f: g
            h: CFLAGS += -g
            V := i: j
            ${'$'}(OBJS:.c=.o) k: l ; echo m: n
            o.o p.o: %.o: %.c q
            define R
            s: t
            endef
            .c.o:
            u:: v
        """.trimIndent()
        // A continuation and the order-only prerequisite e join one rule. Recipes, comments,
        // target variables, := lines, define bodies and the .c.o suffix rule are skipped. The
        // static pattern rule keeps what follows its second colon.
        val rules = MakeParser.parse(StarlarkSource.parse("make", text))
        assertEquals(
            listOf(
                MakeRule("a", listOf("c", "d", "e"), 1), MakeRule("b", listOf("c", "d", "e"), 1),
                MakeRule("\$(OBJS:.c=.o)", listOf("l"), 7), MakeRule("k", listOf("l"), 7),
                MakeRule("o.o", listOf("%.c", "q"), 8), MakeRule("p.o", listOf("%.c", "q"), 8),
                MakeRule("u", listOf("v"), 13),
            ),
            rules,
        )
    }
}
