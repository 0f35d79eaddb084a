package com.altatix.sourceparser.bazel

import app.buildgraph.MesonTree
import app.buildgraph.StarlarkParser

/** A `MODULE.bazel` file; [name] is the `name` given to `module(...)`, null when there is none. */
class ModuleFile(val name: String?) {
    companion object {
        fun from(tree: MesonTree): ModuleFile =
            ModuleFile(StarlarkParser.calls(tree).firstOrNull { it.first == "module" }?.second?.get("name")?.singleOrNull()?.text)
    }
}
