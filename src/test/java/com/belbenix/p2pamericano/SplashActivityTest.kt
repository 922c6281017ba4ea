/*
 * Drives SplashActivity against a live PanelStub through a clean sync, a failed login that retries
 * until the password is put right, an offline start from the cache, a list of dead servers, and
 * both answers to the update offer. Tests edit stub.data in place and the stub reads it on every
 * request, so an edit counts from the next call. JUnit makes a new instance per test, so each test
 * gets panel.json freshly read and a stub on a new port.
 */
package com.belbenix.p2pamericano

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.belbenix.p2pamericano.data.repository.DataRepository
import com.belbenix.p2pamericano.ui.main.MainActivity
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val stub = PanelStub().apply { start() }
    private val config = stub.data["config"].asJsonObject
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("iptv_prefs", 0)
    private val main = MainActivity::class.java.name

    @After
    fun stopStub() = stub.server.shutdown()

    /**
     * Class name of the next activity the splash starts, or null when none starts within
     * idleUntil's wait.
     */
    private fun opened(splash: android.app.Activity) = idleUntil { shadowOf(splash).nextStartedActivity }?.component?.className

    @Test
    fun syncsCatalogueAndOpensMain() {
        val splash = startSplash(stub)
        assertEquals(main, opened(splash))
        assertEquals("Pronto!", splash.text(R.id.tvStatus))
        // The expected counts are those of the catalogue in stubs/panel.json.
        assertEquals(listOf("3", "2", "2"), splash.counts())
        // The stub turns the relative logo name into a URL on itself, and the splash stores that
        // URL.
        assertEquals(stub.url + "logo.png", prefs.getString("server_logo", null))
        assertEquals("s3nha", prefs.getString("dynamic_password", null))
        // With no dns list in the config the stub offers only itself, so that is the server saved.
        assertEquals(stub.url, prefs.getString("server_dns", null))
        assertEquals(listOf("1", "2"), DataRepository.liveCategories.map { it.categoryId })
    }

    @Test
    fun retriesWithoutCacheThenFallsBackToCache() {
        // The stub now answers player_api.php with 401, since the password no longer matches.
        val user = stub.data["user"].asJsonObject.apply { addProperty("password", "errada") }
        val splash = startSplash(stub)
        val failed = "Falha na sincronização. Tentando novamente..."
        // Waiting for the retry message shows the splash keeps trying while the sync fails.
        assertEquals(failed, idleUntil { splash.text(R.id.tvStatus).takeIf { it == failed } })
        user.addProperty("password", "s3nha")
        // Restoring the password lets a later retry sync, which must leave the cache the offline
        // start below reads.
        assertEquals(main, opened(splash))

        // With the server down, the second splash can only reach MainActivity from the cache, with
        // the same counts as the synced run.
        stub.server.shutdown()
        val offline = startSplash(stub)
        assertEquals(main, opened(offline))
        assertEquals("Modo Offline 100%", offline.text(R.id.tvStatus) + " " + offline.text(R.id.tvProgressPercent))
        assertEquals(listOf("3", "2", "2"), offline.counts())
    }

    @Test
    fun skipsDeadServersAndSavesTheOneThatSyncs() {
        // The saved server and the first dns entry both point at local ports the test treats as
        // dead, so only the stub, last in the list, can sync.
        prefs.edit().putString("server_dns", "http://127.0.0.1:1/").commit()
        config.add("dns", JsonArray().apply { add("http://127.0.0.1:2/"); add(stub.url) })
        assertEquals(main, opened(startSplash(stub)))
        assertEquals(stub.url, prefs.getString("server_dns", null))
    }

    private fun answerUpdate(button: Int) = startSplash(stub).also {
        idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }!!.getButton(button).performClick()
    }

    @Test
    fun offersUpdateThenDownloadsAndInstallsOrGoesOn() {
        // A version_code of 2 is expected to make the splash show the update dialog that
        // answerUpdate waits for.
        config.addProperty("version_code", 2)
        config.addProperty("update_url", "nada.apk")
        // PanelStub turns "nada.apk" into a URL on itself; the test expects the splash to go on to
        // MainActivity either way.
        assertEquals(main, opened(answerUpdate(BUTTON_POSITIVE)))
        config.addProperty("update_url", "http://127.0.0.1:1/update.apk")
        // An absolute URL is left as is by the stub, so this download targets a dead port and must
        // end in an error toast and MainActivity.
        assertEquals(main, opened(answerUpdate(BUTTON_POSITIVE)))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erro ao baixar"))

        config.addProperty("update_url", "logo.png")
        // logo.png is a file the stub serves, so this download completes and the next activity
        // started is the install view.
        val updating = answerUpdate(BUTTON_POSITIVE)
        val install = idleUntil { shadowOf(updating).nextStartedActivity }!!
        assertEquals("Baixando: 100%", updating.text(R.id.tvStatus))
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is offered through the app's FileProvider under downloads/update.apk, with read
        // access granted to the receiving app.
        assertEquals("content://com.belbenix.p2pamericano.fileprovider/downloads/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Declining the update goes straight on to MainActivity.
        assertEquals(main, opened(answerUpdate(BUTTON_NEGATIVE)))
    }
}
