/*
 * Implements a mutable set whose elements are the keys of a Kotlin MapBuilder, so size,
 * membership, add, remove, iteration and clear go straight to the map. build() freezes the backing
 * map and returns this same instance as a read-only set. After that, the bulk operations fail
 * early through checkIsMutable. Serialization succeeds only once the set has been built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.collections.builders

import java.io.NotSerializableException
import java.io.Serializable
import kotlin.collections.builders.MapBuilder
import kotlin.collections.builders.SerializedCollection

class BuilderSet<E>(private val backing: MapBuilder<E, *>) : MutableSet<E>, AbstractMutableSet<E>(),
    Serializable {
    constructor() : this(MapBuilder<E, Any?>())

    constructor(capacity: Int) : this(MapBuilder<E, Any?>(capacity))

    // ----------------------------------- Serialization -----------------------------------

    private fun writeReplace(): Any {
        // Java serialization calls writeReplace: a built set is written as a SerializedCollection
        // with tag 1, and a set still being built is refused.
        if (backing.isReadOnly) {
            return SerializedCollection(this, 1)
        }
        throw NotSerializableException("The set cannot be serialized while it is being built.")
    }

    // ----------------------------------- Impl -----------------------------------

    override val size: Int get() = backing.size
    override fun isEmpty(): Boolean = backing.isEmpty()
    override operator fun contains(element: E): Boolean = backing.containsKey(element)

    override fun iterator(): MutableIterator<E> = backing.keysIterator()
    override fun add(element: E): Boolean = backing.addKey(element) >= 0

    override fun addAll(elements: Collection<E>): Boolean {
        // The check runs before delegating so that a frozen set throws even for an empty argument,
        // where super would return false without touching the map.
        backing.checkIsMutable()
        return super.addAll(elements)
    }

    override fun remove(element: E): Boolean = backing.removeKey(element)

    override fun retainAll(elements: Collection<E>): Boolean {
        backing.checkIsMutable()
        return super.retainAll(elements)
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        backing.checkIsMutable()
        return super.removeAll(elements)
    }

    override fun clear(): Unit = backing.clear()

    /**
     * The returned set is the same object, so no copy is made and later reads go to the frozen
     * map.
     */
    fun build(): Set<E> {
        backing.build()
        return this
    }
}
