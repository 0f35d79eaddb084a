package com.altatix.cache

import java.time.Duration

/** A cache holds at most [maxEntries] entries, each for at most [expireAfter] after it was stored. */
data class MemoryPolicy(val maxEntries: Int, val expireAfter: Duration)
