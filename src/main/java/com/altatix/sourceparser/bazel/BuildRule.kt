package com.altatix.sourceparser.bazel

/**
 * A rule declared in a build file: [kind] is the called name (`java_library`), [name] its `name`
 * attribute, and [labels] every string or string-list attribute by its name.
 */
data class BuildRule(val kind: String, val name: String, val labels: Map<String, List<StarlarkString>>)
