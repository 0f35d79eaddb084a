package com.altatix.compiler.structure.dependency

/**
 * A compiled unit's dependency graph: the first component is the unit itself, the rest one per
 * target, each with its dependencies on other components by index.
 */
data class DependencyGraph(val components: List<Component>) {
    data class Component(val name: String, val dependencies: List<Dependency> = emptyList())

    /** A dependency on [to], an index into [components]; null when it names no component. */
    data class Dependency(val to: Int?, val scope: String? = null)
}
