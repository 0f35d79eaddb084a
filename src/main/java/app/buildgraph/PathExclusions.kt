package app.buildgraph

/** Folders that hold build output or trees a tool manages, whose files are no manifests of the project. */
object PathExclusions {
    private val EXCLUDED_DIRS = setOf("build", "target", "out", "dist", ".build", "buck-out", "DerivedData", "Pods", ".swiftpm")

    /** Whether a folder of [path] (the file name aside) is such a folder. */
    fun isExcluded(path: String): Boolean =
        path.split('/').dropLast(1).any { it in EXCLUDED_DIRS || it.startsWith("bazel-") }
}
