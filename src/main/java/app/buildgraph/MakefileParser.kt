package app.buildgraph

import com.altatix.sourceparser.make.MakeAssignment

/** Reads the variable assignments of a makefile or `Makefile.am`. */
object MakefileParser {
    /**
     * Every assignment in document order, target-specific ones too, with its value split into
     * words; continuation lines are joined and comments dropped (`\#` is a literal `#`).
     */
    fun parse(text: String): List<MakeAssignment> {
        val tree = StarlarkSource.parse("make", text)
        return tree.root().all().filter { it.kind == "assignment" }.map { node ->
            MakeAssignment(
                tree.text(node.child("name")!!),
                tree.text(node.child("operator")!!),
                node.children().filter { it.field == "value" }.map { tree.text(it).replace("\\#", "#") },
                node.line,
            )
        }.toList()
    }
}
