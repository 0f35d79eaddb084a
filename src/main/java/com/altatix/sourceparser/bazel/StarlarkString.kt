package com.altatix.sourceparser.bazel

/** A string literal of a Starlark file: its value and the 1-based line it starts on. */
data class StarlarkString(val text: String, val line: Int)
