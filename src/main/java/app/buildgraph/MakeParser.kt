package app.buildgraph

/** A target of a makefile rule with its prerequisites, from the rule on the 1-based [line]. */
data class MakeRule(val name: String, val prerequisites: List<String>, val line: Int)

/** Reads the rule targets from a makefile tree made by [MakeSyntax]. */
object MakeParser {
    /** Special targets such as `.PHONY`. */
    private val special = Regex("\\.[A-Z_]+")

    /** Old-fashioned suffix rules such as `.c.o`, which have no prerequisites. */
    private val suffixRule = Regex("\\.[^./%]+(\\.[^./%]+)?")

    /**
     * Every target of every rule, in document order, with the rule's prerequisites (order-only
     * ones too). Recipes, assignments, pattern rules (`%`), suffix rules and special `.X` targets
     * are left out.
     */
    fun parse(tree: MesonTree): List<MakeRule> = tree.root().children().filter { it.kind == "rule" }.flatMap { rule ->
        val prerequisites = rule.child("prerequisites")?.children().orEmpty().map(tree::text)
        rule.child("targets")!!.children().map(tree::text)
            .filter { '%' !in it && !special.matches(it) && !(prerequisites.isEmpty() && suffixRule.matches(it)) }
            .map { MakeRule(it, prerequisites, rule.line) }
    }
}
