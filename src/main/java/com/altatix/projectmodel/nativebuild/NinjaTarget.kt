package com.altatix.projectmodel.nativebuild

/** An [output] of a Ninja `build` statement and the [rule] that makes it. */
class NinjaTarget(output: String, rule: String) {
    private val fileName = output.substringAfterLast('/')
    private val extension = fileName.substringAfterLast('.', "").lowercase()

    /** An object file or the like: a step on the way to a target, not a target itself. */
    val intermediate: Boolean = extension in INTERMEDIATE_EXTENSIONS

    /** An executable made by a link rule (`link`, `cxx_link`, `ld`, ...), not a library. */
    val linked: Boolean = !intermediate && isLinkRule(rule.lowercase()) && !isLibrary()

    private fun isLinkRule(name: String) = "link" in name || name == "ld" || name.endsWith("_ld")

    // A versioned shared library such as libz.so.1 keeps ".so." before its version.
    private fun isLibrary() = extension in LIBRARY_EXTENSIONS || ".so." in fileName

    private companion object {
        val INTERMEDIATE_EXTENSIONS = setOf("o", "obj", "lo", "d", "gch", "pch", "pcm", "res")
        val LIBRARY_EXTENSIONS = setOf("a", "so", "dylib", "lib", "dll", "la")
    }
}
