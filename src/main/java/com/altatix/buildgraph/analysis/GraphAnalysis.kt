package com.altatix.buildgraph.analysis

import org.jgrapht.alg.connectivity.KosarajuStrongConnectivityInspector
import org.jgrapht.graph.DefaultDirectedGraph
import org.jgrapht.graph.DefaultEdge

/**
 * Analyzes a module dependency graph. Computes direct fan-in/fan-out, transitive dependents,
 * strongly connected components (cycles) and the longest dependency chain.
 *
 * Transitive propagation continues only across [Edge.exposed] edges; other edges are walked only one hop deep.
 */
class GraphAnalysis(
    modules: List<String>,
    edges: List<Edge>,
) {
    /**
     * The edges of the dependency graph. An edge from module [from] to module [to] means that
     * [from] depends on module [to].
     *
     * @property from dependent module
     * @property to depended-on module
     * @property exposed true if propagation of transitive dependents continues past [from].
     */
    data class Edge(
        val from: String,
        val to: String,
        val exposed: Boolean,
    )

    /**
     * Graph modules. Graph edges are restricted to these modules.
     */
    private val modules = modules.distinct()

    /**
     * All module names for O(1) lookup.
     */
    private val moduleSet = HashSet(this.modules)

    /**
     * Edges whose [Edge.from] and [Edge.to] are both present in [modules]. Self edges are dropped.
     */
    private val internalEdges =
        edges.filter { it.from != it.to && it.from in moduleSet && it.to in moduleSet }

    /**
     * The module's direct dependencies.
     */
    private val dependencies: Map<String, Set<String>> =
        internalEdges
            .groupBy({ it.from }, { it.to })
            .mapValues { (_, targets) ->
                targets.toSet()
            }

    /**
     * Incoming edges by their target module.
     */
    private val dependents: Map<String, List<Edge>> =
        internalEdges
            .groupBy { it.to }

    /**
     * Strongly connected components.
     */
    private val components: List<List<String>> =
        run {
            val graph = DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java)
            // Every module becomes a vertex, so an isolated module still gets a singleton
            // component and componentIndex.getValue never fails for a listed module. A repeated
            // name is simply not added again.
            modules.forEach { graph.addVertex(it) }
            // Duplicate edges collapse into one, which does not change connectivity. The exposed
            // flag does not matter here.
            internalEdges.forEach { graph.addEdge(it.from, it.to) }
            // Sorting each component and then the list by first member keeps cycles and component
            // indices the same on every run, whatever order the inspector returns.
            KosarajuStrongConnectivityInspector(graph)
                .stronglyConnectedSets()
                .map { it.sorted() }
                .sortedWith(ComponentOrderComparator())
        }

    /**
     * Module to its index in [components].
     */
    private val componentIndex: Map<String, Int> =
        components
            .flatMapIndexed { index, component ->
                component.map { member ->
                    member to index
                }
            }.toMap()

    /**
     * Every strongly connected component that holds more than one module, each sorted by name.
     */
    val cycles: List<List<String>> = components.filter { component -> component.size > 1 }

    /**
     * Weight of each component, by index in [components]; computed on first use.
     */
    private val componentWeights: IntArray by lazy { computeWeights(this) }

    /**
     * Returns the number of distinct modules that [name] directly depends on.
     */
    fun dependencyCount(name: String): Int = dependencies[name]?.size ?: 0

    /**
     * Returns the number of distinct modules that directly depend on [name].
     * A dependent may contribute several edges, but is counted once.
     */
    fun dependentCount(name: String): Int = dependents[name]?.map { it.from }?.toSet()?.size ?: 0

    /**
     * Returns the number of distinct modules reached by [transitiveDependents].
     */
    fun transitiveDependentCount(name: String): Int = transitiveDependents(name).size

    /**
     * Returns the transitive dependents of [name].
     *
     * For [Edge.exposed] dependents propagation continues upward.
     * For other dependents the dependent itself is counted, but the walk stops there.
     */
    fun transitiveDependents(name: String): Set<String> {
        val visited = HashSet<String>()
        // Seeding with name keeps a cycle back to name from expanding it again.
        val expanded = hashSetOf(name)
        val stack = ArrayDeque(listOf(name))
        while (stack.isNotEmpty()) {
            val module = stack.removeFirst()
            for (edge in dependents[module].orEmpty()) {
                // Every direct dependent is counted, exposed or not. Only exposed ones are
                // expanded further.
                visited += edge.from
                // Example: if A depends on B (exposed) and C depends on A (not exposed), B yields
                // {A, C}. A module depending on C is not reached.
                if (edge.exposed && expanded.add(edge.from)) stack += edge.from
            }
        }
        // name can reach itself through a cycle and must not count as its own dependent.
        return visited - name
    }

    /**
     * Returns the number of modules on the longest dependency chain that follows [name]'s strongly
     * connected component, not counting the component itself.
     * All modules in the component share this weight.
     *
     * Returns 0 if [name] is not in the graph.
     */
    fun componentWeight(name: String): Int {
        val index = componentIndex[name] ?: return 0
        // The first call here triggers computeWeights for all components at once.
        return componentWeights[index]
    }

    /**
     * Returns the longest directed dependency chain in the graph.
     *
     * The start module must be inside [allowed] (if given). From there the chain follows
     * dependencies without restriction, so its length is maximal.
     *
     * The result is ordered from the deepest dependency to the start module's component.
     * Returns an empty list if no start candidate is available.
     */
    fun longestChain(allowed: Collection<String>? = null): List<String> {
        // Names in allowed that are not modules are ignored. An empty allowed yields no start, so
        // the result is an empty list.
        val admissible = allowed?.toSet()
        // On equal chain length, the tie-breaker makes the alphabetically smallest module win
        // under maxWith.
        val start =
            modules
                .filter { name -> admissible == null || name in admissible }
                .maxWithOrNull(
                    TieBreakingComparator(
                        // prefer the start with the longest chain: the weight of its component
                        // plus the component's own size
                        compareBy { startCandidate ->
                            componentWeight(startCandidate) + components[componentIndex.getValue(startCandidate)].size
                        },
                    ),
                ) ?: return emptyList()

        // The start module may be in a cycle;
        // the chain leaves its component via an edge
        // to another component.
        val path = mutableListOf<List<String>>()
        // Components are added from the start component towards the deepest dependency.
        var current = componentIndex.getValue(start)
        // This ends because each step moves to a component of strictly lower weight. A terminal
        // component has weight 0 and no successors.
        while (true) {
            path += components[current]
            val next =
                components[current]
                    .flatMap { dependencies[it].orEmpty() }
                    .map { componentIndex.getValue(it) }
                    .filter { it != current }
                    .distinct()
                    .filter {
                        // only keep components that lie on a longest chain
                        // from the current one
                        componentWeights[it] + components[it].size == componentWeights[current]
                    }
            // prefer the component whose first module sorts first
            current = next.minByOrNull { components[it].first() } ?: break
        }
        // Reversed so the deepest dependency comes first. Within each component, modules stay
        // sorted by name.
        return path.reversed().flatten()
    }

    companion object {
        /**
         * Orders components by their first (alphabetically smallest) module.
         */
        private class ComponentOrderComparator : Comparator<List<String>> {
            /**
             * Components are never empty, and no module is in two components, so two distinct
             * components never compare equal.
             */
            override fun compare(
                first: List<String>,
                second: List<String>,
            ): Int = first.first().compareTo(second.first())
        }

        /**
         * Applies [inner] and breaks ties by reverse natural order, so the naturally smaller
         * element counts as the larger one.
         */
        private class TieBreakingComparator<T : Comparable<T>>(
            private val inner: Comparator<T>,
        ) : Comparator<T> {
            override fun compare(
                a: T,
                b: T,
            ): Int {
                val byPrimary = inner.compare(a, b)
                if (byPrimary != 0) return byPrimary
                // The reversed order means a naturally smaller value ranks higher.
                return b.compareTo(a)
            }
        }

        /**
         * Computes the weight of each component: the number of modules on the longest chain of
         * components it depends on, not counting itself. Components without outgoing edges weigh 0.
         * Components are processed from the terminal ones back towards their dependents.
         */
        private fun computeWeights(analysis: GraphAnalysis): IntArray {
            val size = analysis.components.size
            // distinct outbound edges between components
            val outbound =
                Array(size) {
                    // A set, so several module edges between the same two components count once.
                    // outCount must match the decrements done below.
                    HashSet<Int>()
                }
            for (edge in analysis.internalEdges) {
                val fromComponent = analysis.componentIndex.getValue(edge.from)
                val toComponent = analysis.componentIndex.getValue(edge.to)
                // edges inside one component do not contribute to the weight
                if (fromComponent != toComponent) {
                    outbound[fromComponent] += toComponent
                }
            }
            val outCount =
                IntArray(size) { outbound[it].size }
            val incoming =
                Array(size) {
                    mutableListOf<Int>()
                }
            for (from in 0 until size) {
                for (to in outbound[from]) incoming[to] += from
            }
            // we start with components that have no outgoing edges
            // and pass the chain lengths backward
            // to their dependents
            val weights = IntArray(size)
            // This is Kahn's algorithm run backwards over the condensation, which has no cycles,
            // so every component is eventually processed.
            val terminal = ArrayDeque((0 until size).filter { outCount[it] == 0 })
            while (terminal.isNotEmpty()) {
                val component = terminal.removeFirst()
                // the length of the chain through the component is its own size plus the longest tail
                val length = weights[component] + analysis.components[component].size
                for (predecessor in incoming[component]) {
                    weights[predecessor] = weights[predecessor].coerceAtLeast(length)
                    // A component is queued only after all its successors are done, so its weight
                    // is final when it is dequeued.
                    if (--outCount[predecessor] == 0) terminal += predecessor
                }
            }
            return weights
        }
    }
}
