package com.altatix.projectmodel.gradle

/**
 * One project dependency in a Gradle build file. [path] is set for `project(":x")`, [accessor]
 * for `projects.x`; both are null when the project is named by code.
 */
data class GradleProjectDep(
    val configuration: String,
    val path: String?,
    val accessor: String?,
    val raw: String,
    val line: Int,
    val test: Boolean,
)
