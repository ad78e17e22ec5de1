package galsatia.pgs.com.galsatia.features.inspirations.detail

/**
 * Posted on the EventBus when a names-bar item is clicked; position is the clicked item's index.
 */
class NameBarEvent(val position: Int)
