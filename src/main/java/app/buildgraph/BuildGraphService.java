/*
 * Declares an asynchronous build-graph service for a root path and included projects.
 */
package app.buildgraph;

import com.altatix.client.response.BuildGraphResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

public interface BuildGraphService {

    /**
     * Returns the response directly, or a suspension marker and later resumes cont.
     */
    Object buildGraph(
            Path rootPath,
            List<String> projectIncludes,
            Continuation<? super BuildGraphResponse> cont);
}
