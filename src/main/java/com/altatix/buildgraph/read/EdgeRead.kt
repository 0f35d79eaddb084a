/*
 * Immutable record of a directed edge from one string to another; equality compares all fields,
 * and line defaults to null.
 */
package com.altatix.buildgraph.read

data class EdgeRead(
    val from: String,
    val to: String,
    val kind: String,
    val scope: String,
    val exposed: Boolean,
    val file: String,
    val line: Int? = null,
)
