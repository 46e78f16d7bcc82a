package com.lorrilia.core

/**
 * Re-apply a saved zap order over a freshly built queue.
 *
 * Items of categories carrying a saved order are re-sorted by that order
 * within their own slots; keys missing from the order go last. Every
 * other item keeps its position.
 */
public fun ZapOrder.reapply(queue: List<Item>, edits: ChannelEdits): List<Item> {
    // An empty order or a queue under two items returns the same list unchanged.
    if (edits.order.isEmpty() || queue.size < 2) return queue
    val out = queue.toMutableList()
    // This category's own slots, taken from the queue's true order.
    val slots = LinkedHashMap<String, MutableList<Int>>()
    queue.forEachIndexed { i, item ->
        if (edits.order[item.category].orEmpty().isNotEmpty()) {
            slots.getOrPut(item.category) { mutableListOf() }.add(i)
        }
    }
    for ((cat, idx) in slots) {
        // If a key appears twice in an order, its later position wins.
        val pos = edits.order.getValue(cat).withIndex().associate { (i, k) -> k to i }
        // sortedBy is stable, so keys missing from the order keep their queue order after the
        // ordered ones. Order [b,a] over a at slot 1 and b at slot 3 puts b in 1 and a in 3.
        val sorted = idx.map { queue[it] }.sortedBy { pos[it.key] ?: Int.MAX_VALUE }
        idx.forEachIndexed { n, slot -> out[slot] = sorted[n] }
    }
    return out
}
