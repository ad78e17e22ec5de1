/*
 * Satisfies the timer listener contract while doing nothing when the timer finishes.
 */
package galsatia.pgs.com.galsatia.features.home.view.activity

import galsatia.pgs.com.galsatia.features.home.view.custom.TimerView

class TimerFinishedListener : TimerView.TimerListener {
    override fun onTimerFinished() {
        // no-op
    }
}
