/*
 * Declares a lookup listing the projects read from a Cargo workspace.
 */
package app.buildgraph;

import com.altatix.buildgraph.read.ProjectRead;

import java.util.List;

public interface ProjectReader {

    List<ProjectRead> listProjects(CargoWorkspace workspace);
}
