package app.buildgraph

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Values by key, each loaded once in [scope] and kept as [policy] allows. Concurrent callers of
 * one key share one load; a failed load is not kept, so the next call loads again.
 */
class LoadingCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
) {
    private class Entry<V>(val value: Deferred<V>, val storedAt: Long)

    // Access order, so the eldest entry is the least recently used.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    suspend fun get(key: K, load: suspend () -> V): V {
        val value = synchronized(entries) {
            val now = System.nanoTime()
            entries.values.removeIf { now - it.storedAt > policy.expireAfter.toNanos() }
            entries[key]?.value ?: scope.async { load() }.also { loading ->
                entries[key] = Entry(loading, now)
                if (entries.size > policy.maxEntries) entries.remove(entries.keys.first())
                loading.invokeOnCompletion { failure ->
                    if (failure != null) synchronized(entries) {
                        if (entries[key]?.value === loading) entries.remove(key)
                    }
                }
            }
        }
        return value.await()
    }
}
