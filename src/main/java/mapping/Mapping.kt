package mapping

/**
 * A mapping is Kotlin's property: Combiner is a two-receiver property (KProperty2).
 */
typealias Mapping<V> = kotlin.reflect.KProperty<V>
