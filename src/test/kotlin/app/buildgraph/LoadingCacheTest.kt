/*
 * Checks that LoadingCache shares one load among concurrent callers of a key, keeps no failed
 * load, and drops the least used entry once a third key is loaded under the given MemoryPolicy.
 */
package app.buildgraph

import com.altatix.cache.MemoryPolicy
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class LoadingCacheTest {
    private val cache = LoadingCache<String, String>(CoroutineScope(SupervisorJob() + Dispatchers.Default), MemoryPolicy(2, Duration.ofMinutes(15)))

    @Test
    fun `callers of one key share one load, a failed load is not kept and the least used entry goes`() = runBlocking {
        var loads = 0
        val gate = CompletableDeferred<Unit>()
        // Three callers ask for a concurrently; loads ending at 1 shows they shared one loader
        // run.
        val waiting = List(3) { async { cache.get("a") { loads++; gate.await(); "A" } } }
        gate.complete(Unit)
        assertEquals(listOf("A", "A", "A"), waiting.map { it.await() })
        assertEquals(1, loads)

        assertFailsWith<IllegalStateException> { cache.get("b") { error("no") } }
        // The failed load was not kept, so this get runs its own loader.
        assertEquals("B", cache.get("b") { "B" })

        cache.get("c") { "C" }
        // Loading c after a and b pushed a out, so its loader runs again.
        assertEquals("A again", cache.get("a") { "A again" })
    }
}
