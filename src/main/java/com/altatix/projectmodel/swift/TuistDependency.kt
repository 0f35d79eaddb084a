package com.altatix.projectmodel.swift

/**
 * One entry of a Tuist target's `dependencies`: [kind] is the called name (`target`, `project`,
 * `external`, ...), [name] the target, product or other name it gives, [path] the `path:` argument
 * and [fromRoot] whether that path is `.relativeToRoot(...)`.
 */
class TuistDependency(val kind: String, val name: String, val line: Int, val path: String?, val fromRoot: Boolean)
