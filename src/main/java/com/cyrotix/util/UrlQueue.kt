/*
 * A process-wide first-in, first-out queue of URLs, where dequeue returns the oldest entry, or
 * null when empty.
 */
package com.cyrotix.util

import java.util.ArrayDeque

object UrlQueue {
    private val queue = ArrayDeque<String>()
    fun enqueue(url: String) {
        queue.add(url)
    }
    fun dequeue(): String? = queue.pollFirst()
    fun isEmpty(): Boolean = queue.isEmpty()
}
