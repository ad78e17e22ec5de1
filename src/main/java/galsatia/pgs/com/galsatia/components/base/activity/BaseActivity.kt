package galsatia.pgs.com.galsatia.components.base.activity

import android.annotation.SuppressLint
import android.os.Bundle
import galsatia.pgs.com.galsatia.components.base.app.BaseApp

/**
 * Base activity that attaches the [BaseApp] and reports its start and stop to it.
 */
@SuppressLint("Registered")
open class BaseActivity : BaseNotificationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application must be a BaseApp, or this cast throws.
        setBaseApp(application as BaseApp)
    }

    override fun onStart() {
        super.onStart()
        // Start and stop are reported after the super calls, so the app sees them once this
        // activity's own lifecycle step is done.
        baseApp.activate()
    }

    override fun onStop() {
        super.onStop()
        baseApp.deactivate()
    }
}
