/*
 * A JUnit rule that registers itself on the default EventBus for the span of each test and records
 * every posted event; of then filters the recorded events by type.
 */
package galsatia.pgs.com.galsatia.components.services

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.rules.ExternalResource
import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: what the app posts on its EventBus during a test (EventBus hands every event to an Any subscriber). */
class PostedEvents : ExternalResource() {
    /**
     * A copy-on-write list, because a subscriber without a thread mode is called on the posting
     * thread, which may be a worker thread while the test reads.
     */
    val all = CopyOnWriteArrayList<Any>()

    @Subscribe
    fun onEvent(event: Any) {
        all.add(event)
    }

    inline fun <reified T> of(): List<T> = all.filterIsInstance<T>()

    override fun before() = EventBus.getDefault().register(this)

    override fun after() = EventBus.getDefault().unregister(this)
}
