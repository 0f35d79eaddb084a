package com.altatix.buildgraph.read

/** A read that was left unresolved, with where it was found and why. */
data class UnreadRead(val file: String, val line: Int?, val text: String, val reason: String)
