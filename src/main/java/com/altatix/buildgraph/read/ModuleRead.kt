/*
 * Immutable record of a module's key, name, directory and manifest; application defaults to false.
 */
package com.altatix.buildgraph.read

data class ModuleRead(
    val key: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val application: Boolean = false,
)
