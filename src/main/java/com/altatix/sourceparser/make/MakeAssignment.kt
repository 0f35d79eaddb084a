package com.altatix.sourceparser.make

/** A variable assignment in a makefile: `name operator words`, starting on the 1-based [line]. */
data class MakeAssignment(val name: String, val operator: String, val words: List<String>, val line: Int)
