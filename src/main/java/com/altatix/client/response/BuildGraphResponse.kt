package com.altatix.client.response

/** The build graph of a source tree: its projects, their modules and edges, and what was left unread. */
data class BuildGraphResponse(
    val root: String,
    val projects: List<GraphProjectResponse>,
    val modules: List<GraphModuleResponse>,
    val edges: List<GraphEdgeResponse>,
    /** The longest dependency chain of the whole graph, deepest dependency first. */
    val longestChain: List<String>,
    /** Every group of modules that depend on each other in a cycle. */
    val cycles: List<List<String>>,
    val unread: List<GraphUnreadResponse>,
)

/** A project, keyed `<kind>:<dir>`; [unit] is the compiled unit it matches, if any. */
data class GraphProjectResponse(
    val key: String,
    val kind: String,
    val label: String,
    val icon: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val unit: String?,
    val longestChain: List<String>,
)

/** A module, keyed `<project key>|<module key>`, with its place in the graph. */
data class GraphModuleResponse(
    val key: String,
    val project: String,
    val moduleKey: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val application: Boolean,
    val dependencyCount: Int,
    val dependentCount: Int,
    val transitiveDependentCount: Int,
    val componentWeight: Int,
)

/** [from] depends on [to], as declared in [file] at [line]. */
data class GraphEdgeResponse(
    val from: String,
    val to: String,
    val kind: String,
    val scope: String,
    val exposed: Boolean,
    val file: String,
    val line: Int?,
)

/** A declaration of [project] that could not be read into the graph, and why. */
data class GraphUnreadResponse(
    val project: String,
    val file: String,
    val line: Int?,
    val text: String,
    val reason: String,
)
