package app.buildgraph

/** Classifies a dependency by its configuration (scope) name. */
object ScopeRules {
    /** Configurations that feed the build tooling rather than the running code. */
    private val BUILD_CONFIGS = listOf("kapt", "ksp", "annotationProcessor", "kotlinCompilerPluginClasspath")

    /** "test" for test configurations, "build" for build tooling, else "main". */
    fun classifyScope(
        name: String,
        isTest: Boolean,
    ): String =
        when {
            // Test wins over build, so "kaptTest" is test; the match is a case-insensitive
            // substring.
            isTest || name.contains("test", ignoreCase = true) -> "test"
            // Prefix match, so variants such as "kaptDebug" count as build.
            BUILD_CONFIGS.any { name.startsWith(it) } -> "build"

            else -> "main"
        }

    /** A main-scope dependency on an `api` or `*Api` module. */
    fun isApiModule(
        moduleName: String,
        scope: String,
    ): Boolean = scope == "main" && (moduleName == "api" || moduleName.endsWith("Api"))
}
