package app.buildgraph

/** The program's caches, by name. */
class GraphRegistry {
    private val caches = LinkedHashMap<String, LoadingCache<*, *>>()

    fun add(name: String, cache: LoadingCache<*, *>) {
        caches[name] = cache
    }
}
