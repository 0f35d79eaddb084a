package com.altatix.buildgraph.read

import app.buildgraph.CargoWorkspace
import app.NinjaFileMatcher
import app.buildgraph.ProjectReader
import app.buildgraph.StarlarkSource
import com.altatix.projectmodel.nativebuild.NinjaTarget

/**
 * Reads the dependency graph of a `build.ninja` file.
 *
 * The outputs of `build` statements that are not intermediate become modules.
 * Each module gets an edge to every other module that is reachable through the
 * inputs of the statement that produces it, passing through intermediate outputs.
 */
class NinjaGraphReader : ProjectReader {
  private val splitter = Splitter()

  private data class Statement(
    val outputs: List<String>,
    val rule: String,
    val inputs: List<String>,
    val line: Int,
  )

  override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
    return workspace.findByName("build.ninja")
      .filter { NinjaFileMatcher.matches(it, workspace) }
      .mapNotNull { readProject(workspace, it) }
  }

  private fun readProject(workspace: CargoWorkspace, path: String): ProjectRead? {
    val text = workspace.readFile(path) ?: return null
    val tree = runCatching { StarlarkSource.parse("ninja", text) }.getOrNull() ?: return null

    val statements = tree.root().children()
      .filter { it.kind == "build" }
      .mapNotNull { node ->
        val rule = node.child("rule")?.let(tree::text) ?: return@mapNotNull null
        Statement(
          outputs = node.children()
            .filter { it.kind == "outputs" && it.mode == "explicit" }
            .flatMap { splitter.splitArguments(tree.text(it)) },
          rule = rule,
          inputs = node.children()
            .filter {
              it.kind == "dependencies" &&
                it.mode in setOf("explicit", "implicit")
            }
            .flatMap { splitter.splitArguments(tree.text(it)) },
          line = node.line,
        )
      }

    val producers = statements.flatMap { statement ->
      statement.outputs.map { it to statement }
    }.toMap()
    val allOutputs = statements
      .flatMap { statement ->
        statement.outputs.filterNot { target -> NinjaTarget(target, statement.rule).intermediate }
      }
      .distinct()
    val targets = allOutputs.toSet()
    val dir = CargoWorkspace.parentDir(path)
    val modules = allOutputs.map { output ->
      val statement = producers.getValue(output)
      ModuleRead(
        key = output,
        name = output,
        dir = dir,
        manifest = path,
        application = NinjaTarget(output, statement.rule).linked,
      )
    }
    val edges = allOutputs.flatMap { output ->
      val statement = producers.getValue(output)
      collectReachable(statement.inputs, producers, targets)
        .filterNot { it == output }
        .map { input ->
          EdgeRead(
            from = output,
            to = input,
            kind = if (statement.rule == "phony") "phony" else "input",
            scope = "main",
            exposed = false,
            file = path,
            line = statement.line,
          )
        }
    }
    if (modules.size < 2 && edges.isEmpty()) return null

    val name = dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Ninja" }
    return ProjectRead(
      kind = "ninja",
      label = "Ninja build",
      icon = "ninja",
      name = name,
      dir = dir,
      manifest = path,
      modules = modules,
      edges = edges.distinct(),
    )
  }

  private fun collectReachable(
    inputs: List<String>,
    statements: Map<String, Statement>,
    targets: Set<String>,
  ): Set<String> {
    val result = linkedSetOf<String>()
    val visited = mutableSetOf<String>()
    val queue = ArrayDeque(inputs)
    while (queue.isNotEmpty()) {
      val input = queue.removeFirst()
      if (!visited.add(input)) continue
      if (input in targets) {
        result += input
      } else {
        statements[input]?.inputs?.let(queue::addAll)
      }
    }
    return result
  }

  /**
   * Splits a Ninja argument list on spaces that are not escaped with `$`
   * and turns each escaped `$ ` into a plain space.
   */
  private class Splitter {
    fun splitArguments(text: String): List<String> = text.trim()
      .split(Regex("(?<!\\$) +"))
      .filter { it.isNotEmpty() }
      .map { it.replace("$ ", " ") }
  }
}
