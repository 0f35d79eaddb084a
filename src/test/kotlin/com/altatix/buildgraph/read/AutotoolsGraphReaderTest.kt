/*
 * Checks that an Autotools tree rooted at configure.ac gives modules for its programs and
 * libraries, linked through LDADD. It also checks that MakefileParser returns each variable
 * assignment with its operator, words and starting line.
 */
package com.altatix.buildgraph.read

import app.buildgraph.MakefileParser
import app.buildgraph.read
import app.buildgraph.tree
import com.altatix.sourceparser.make.MakeAssignment
import kotlin.test.Test
import kotlin.test.assertEquals

class AutotoolsGraphReaderTest {
    @Test
    fun `programs and libraries become modules linked through LDADD`() {
        val files = arrayOf(
            "Makefile.am" to "SUBDIRS = lib src",
            "src/Makefile.am" to "bin_PROGRAMS = app\napp_LDADD = \$(top_builddir)/lib/libutil.la -lm",
            "lib/Makefile.am" to "lib_LTLIBRARIES = libutil.la",
        )
        // Modules are keyed by folder and name. The `$(top_builddir)/lib/libutil.la` LDADD entry
        // resolves to the library module, `-lm` gives no edge, and only the program is an
        // application.
        val project = read(AutotoolsGraphReader(), tree("configure.ac" to "AC_INIT", *files)).single()
        assertEquals(listOf("lib/libutil.la" to false, "src/app" to true), project.modules.map { it.key to it.application }.sortedBy { it.first })
        assertEquals(listOf(EdgeRead("src/app", "lib/libutil.la", "LDADD", "main", false, "src/Makefile.am", 2)), project.edges)
        // Without configure.ac no Makefile.am is a project root.
        assertEquals(emptyList<ProjectRead>(), read(AutotoolsGraphReader(), tree(*files)))
    }

    @Test
    fun `every assignment is read with its operator and words`() {
        val text = """
            a = 1 \
              2 # c = 3
            export b := x\#y
            override c ::= z
            d ?= ${'$'}(e f)
            g += h
            i != ls
            j: k = l
            m: n
            	o = p
        """.trimIndent()
        assertEquals(
            listOf(
                MakeAssignment("a", "=", listOf("1", "2"), 1), MakeAssignment("b", ":=", listOf("x#y"), 3),
                MakeAssignment("c", "::=", listOf("z"), 4), MakeAssignment("d", "?=", listOf("\$(e f)"), 5),
                MakeAssignment("g", "+=", listOf("h"), 6), MakeAssignment("i", "!=", listOf("ls"), 7),
                MakeAssignment("k", "=", listOf("l"), 8),
            ),
            MakefileParser.parse(text),
        )
    }
}
