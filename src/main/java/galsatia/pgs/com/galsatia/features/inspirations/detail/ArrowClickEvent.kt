/*
 * Event value with the pressed arrow's direction and the inner page it was pressed on.
 */
package galsatia.pgs.com.galsatia.features.inspirations.detail

/**
 * Posted on the EventBus when an overlay's arrow is pressed on its first (PREVIOUS) or last (NEXT)
 * inner page; position is the inner page the arrow was pressed on.
 */
class ArrowClickEvent(val direction: Direction, val position: Int) {

    enum class Direction {
        NEXT,
        PREVIOUS
    }
}
