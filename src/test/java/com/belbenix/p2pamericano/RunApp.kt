/*
 * Runs the app from the splash against a local PanelStub under Robolectric and prints where the
 * screen ends, without asserting. Its helpers serve SplashActivityTest too: startSplash points the
 * API at the stub through the iptv.base_url property and stores the stub user's name in
 * iptv_prefs, and idleUntil steps the main looper while the stub answers on its own threads.
 */
package com.belbenix.p2pamericano

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.belbenix.p2pamericano.ui.splash.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PanelStub

// Runs the main looper until done answers or 30 s pass.
fun <T> idleUntil(done: () -> T?): T? {
    // 300 rounds of 100 ms looper time make the 30 s; the real 50 ms sleep gives work on other
    // threads time to post its results.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()?.let { return it }
        Thread.sleep(50)
    }
    return null
}

// Starts the splash on the stub, logged in as its user.
fun startSplash(stub: PanelStub): SplashActivity {
    System.setProperty("iptv.base_url", stub.url)
    // Mode 0 is MODE_PRIVATE, and commit writes before returning, so the name is stored when the
    // splash starts.
    RuntimeEnvironment.getApplication().getSharedPreferences("iptv_prefs", 0).edit()
        .putString("username", stub.data["user"].asJsonObject["username"].asString).commit()
    // setup drives the activity through create, start and resume before returning it.
    return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
}

fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun Activity.counts() = listOf(R.id.tvCountChannels, R.id.tvCountMovies, R.id.tvCountSeries).map { text(it) }

// The start (mvn test -Dtest=RunApp): the app on the stub panel, with Robolectric as its host.
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val stub = PanelStub().apply { start() }
        val splash = startSplash(stub)
        // nextStartedActivity removes the intent it returns, so each call sees only starts not yet
        // taken.
        val next = idleUntil { shadowOf(splash).nextStartedActivity }
        println("${splash.text(R.id.tvStatus)} ${splash.text(R.id.tvProgressPercent)} ${splash.counts()} ${next?.component?.className}")
        stub.server.shutdown()
    }
}
