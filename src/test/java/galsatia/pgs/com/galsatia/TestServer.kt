/*
 * Provides one StubServer for the whole run, started on first use, and the two reference codes the
 * tests fetch from it: one trip and one inspiration.
 */
package galsatia.pgs.com.galsatia

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import java.io.File
import java.net.URI
import java.nio.file.Files

/**
 * One stand-in server for the test run, serving a copy of stubs/data on the free port that the build reserved and
 * gave the app as its app.server setting (pom.xml).
 */
object TestServer {
    /**
     * Lazy, so the server starts once per JVM on first use. The data is copied into a temporary
     * folder so writes during tests leave stubs/data as it was, and an unset app.server property
     * makes URI construction throw.
     */
    val server: StubServer by lazy {
        val data = Files.createTempDirectory("stub-data").toFile()
        File("stubs/data").copyRecursively(data)
        StubServer.start(URI(System.getProperty("app.server")).port, data.toPath())
    }

    const val TRIP = "AUD1234-5678"
    const val INSPIRATION = "INSP-2027"

    /** Starts the server once; each test's device gets the id that Android gives every device. */
    fun start(): StubServer {
        // ANDROID_ID is written on every call because each test gets a new Application with
        // settings of its own.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        return server
    }
}
