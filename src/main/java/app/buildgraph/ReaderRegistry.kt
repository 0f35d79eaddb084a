/*
 * Builds the fixed list of readers, one per supported build system. All readers are created fresh
 * on each call.
 */
package app.buildgraph

import com.altatix.buildgraph.read.AutotoolsGraphReader
import com.altatix.buildgraph.read.NinjaGraphReader
import com.altatix.compiler.structure.dependency.DependencyGraph
import java.nio.file.Path

internal object ReaderRegistry {

    /**
     * loadGraphs is handed only to BazelProjectReader. Every other reader is built without
     * arguments.
     */
    fun createReaders(
        loadGraphs: (Path) -> Map<String, Map<String, DependencyGraph>>,
    ): List<ProjectReader> = listOf(
        GradleGraphReader(),
        MavenProjectReader(),
        NodeWorkspaceReader(),
        TsConfigProjectReader(),
        CargoProjectReader(),
        GoProjectReader(),
        PyProjectReader(),
        BazelProjectReader(loadGraphs),
        Buck2ProjectReader(),
        MesonProjectReader(),
        NinjaGraphReader(),
        XmakeProjectReader(),
        AutotoolsGraphReader(),
        SwiftGraphReader(),
        XcodeProjectReader(),
        XcodeGenReader(),
        TuistGraphReader(),
        CMakeProjectReader(),
        MakeGraphReader(),
    )
}
