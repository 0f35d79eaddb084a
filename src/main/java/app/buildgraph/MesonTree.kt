package app.buildgraph

/** A parsed source file: its text and the syntax tree over it. */
class MesonTree(private val source: String, private val root: MesonNode) {
    init {
        // Ids number the nodes in document order, so sorting by id restores source order.
        root.all().forEachIndexed { index, node -> node.id = index }
    }

    fun root(): MesonNode = root

    /** The source text that [node] spans. */
    fun text(node: MesonNode): String = source.substring(node.start, node.end)
}

/**
 * A node of a [MesonTree], spanning the characters [start] until [end] of the source, starting on
 * the 1-based [line]. [field] is the node's name in its parent and [mode] a qualifier that a
 * language gives its nodes, such as a Ninja input's explicit, implicit or order-only.
 */
class MesonNode(
    val kind: String,
    val start: Int,
    val end: Int,
    val line: Int,
    private val children: List<MesonNode> = emptyList(),
    val field: String? = null,
    val mode: String? = null,
) {
    var id: Int = 0
        internal set

    fun children(): List<MesonNode> = children

    /** The child named [field] in this node. */
    fun child(field: String): MesonNode? = children.firstOrNull { it.field == field }

    /** This node and every node below it, in document order. */
    fun all(): Sequence<MesonNode> = sequence {
        yield(this@MesonNode)
        children.forEach { yieldAll(it.all()) }
    }
}
