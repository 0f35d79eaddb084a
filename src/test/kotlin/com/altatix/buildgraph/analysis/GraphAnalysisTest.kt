/*
 * Checks GraphAnalysis on a fixed seven-node graph. The graph includes an exposed/non-exposed
 * chain, a two-node cycle, an edge to an unlisted node and a self-edge. The tests cover
 * dependents, counts, cycles, component weights and longest chains.
 */
package com.altatix.buildgraph.analysis

import com.altatix.buildgraph.analysis.GraphAnalysis.Edge
import kotlin.test.Test
import kotlin.test.assertEquals

class GraphAnalysisTest {
    // b <- a (exposed) <- c (not exposed) <- d, and a cycle x <-> y that depends on a, below z.
    private val analysis = GraphAnalysis(
        listOf("a", "b", "c", "d", "x", "y", "z"),
        listOf(
            Edge("a", "b", true), Edge("c", "a", false), Edge("d", "c", true),
            Edge("x", "y", true), Edge("y", "x", true), Edge("y", "a", false), Edge("z", "x", false),
            Edge("a", "outside", true), Edge("b", "b", true),
        ),
    )

    @Test
    fun `dependents pass on only across exposed edges`() {
        // c and y depend on a, and a's edge to b is exposed, so they count. d stops at c because
        // c's edge to a is not exposed.
        assertEquals(setOf("a", "c", "y"), analysis.transitiveDependents("b"))
        assertEquals(setOf("y", "z"), analysis.transitiveDependents("x"))
        // a's edge to the unlisted "outside" is not counted, so a has 1 dependency and 2
        // dependents (c and y).
        assertEquals(listOf(1, 2), listOf(analysis.dependencyCount("a"), analysis.dependentCount("a")))
    }

    @Test
    fun `cycles, weights and the longest chain across a cycle`() {
        // b's self-edge is not reported as a cycle.
        assertEquals(listOf(listOf("x", "y")), analysis.cycles)
        // z reaches x, y, a and b, so its weight is 4. x and y reach only a and b outside their
        // own cycle, so theirs is 2. The self-edge and the unlisted node add nothing.
        assertEquals(listOf(0, 1, 2, 3, 2, 2, 4, 0), listOf("b", "a", "c", "d", "x", "y", "z", "outside").map(analysis::componentWeight))
        assertEquals(listOf("b", "a", "x", "y", "z"), analysis.longestChain())
        // Given only c, the chain ends at c. With an empty list the chain is empty.
        assertEquals(listOf("b", "a", "c"), analysis.longestChain(listOf("c")))
        assertEquals(emptyList(), analysis.longestChain(emptyList()))
    }
}
