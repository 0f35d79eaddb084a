package com.altatix.buildgraph.read

/** A project parsed by one of the domain readers. */
data class ProjectRead(
  val kind: String,
  val label: String,
  val icon: String,
  val name: String,
  /** Directory of the build. */
  val dir: String,
  /** Path to the build file the project came from. */
  val manifest: String,
  val modules: List<ModuleRead>,
  val edges: List<EdgeRead> = emptyList(),
  val unread: List<UnreadRead> = emptyList(),
)
