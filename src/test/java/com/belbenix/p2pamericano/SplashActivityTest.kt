package com.belbenix.p2pamericano

import com.belbenix.p2pamericano.data.repository.DataRepository
import com.belbenix.p2pamericano.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val stub = PanelStub().apply { start() }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("iptv_prefs", 0)
    private val main = MainActivity::class.java.name

    @After
    fun stopStub() = stub.server.shutdown()

    private fun opened(splash: android.app.Activity) = idleUntil { shadowOf(splash).nextStartedActivity }?.component?.className

    @Test
    fun syncsCatalogueAndOpensMain() {
        val splash = startSplash(stub)
        assertEquals(main, opened(splash))
        assertEquals("Pronto!", splash.text(R.id.tvStatus))
        assertEquals(listOf("3", "2", "2"), splash.counts())
        assertEquals(stub.url + "logo.png", prefs.getString("server_logo", null))
        assertEquals("s3nha", prefs.getString("dynamic_password", null))
        assertEquals(stub.url, prefs.getString("server_dns", null))
        assertEquals(listOf("1", "2"), DataRepository.liveCategories.map { it.categoryId })
    }
}
