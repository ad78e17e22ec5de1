/*
 * Wraps a possibly null value so it can be emitted through RxJava streams, which reject null
 * items. Equality and hashing follow the wrapped value.
 */
package galsatia.pgs.com.galsatia.rx

class RxOptional<M>(val value: M?) {

    override fun equals(other: Any?): Boolean {
        return this === other || other is RxOptional<*> && value == other.value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "RxOptional(value=$value)"
    }
}
