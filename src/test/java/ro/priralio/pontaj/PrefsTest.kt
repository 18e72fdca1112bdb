/*
 * Checks Prefs against the real DataStore, and that the app's strings, colors, drawables and
 * manifest theme resolve.
 */
package ro.priralio.pontaj

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ro.priralio.pontaj.data.Prefs
import ro.priralio.pontaj.data.dataStore

/** Prefs through the real DataStore, and the app's resources as aapt packaged them. */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun baseUrlIsTrimmedAndDefaults() = runBlocking {
        // An empty store must yield the default address.
        ctx.dataStore.edit { it.clear() }
        assertEquals("https://timesheet.example", Prefs.getBaseUrl(ctx))
        Prefs.setBaseUrl(ctx, "  http://host/api// ")
        assertEquals("http://host/api", Prefs.getBaseUrl(ctx))
    }

    @Test fun sessionIsStoredAndRemovedTogether() = runBlocking {
        Prefs.setSession(ctx, "t1", "a@b.ro", "A B")
        assertEquals("t1", Prefs.getToken(ctx))
        assertEquals("a@b.ro", Prefs.observeEmail(ctx).first())
        // A null token clears token and email together.
        Prefs.setSession(ctx, null, null, null)
        assertNull(Prefs.getToken(ctx))
        assertNull(Prefs.observeEmail(ctx).first())
    }

    @Test fun resourcesResolve() {
        assertEquals("Pontaj", ctx.getString(R.string.app_name))
        // An opaque ARGB value compared as a signed Int.
        assertEquals(0xFF1565C0.toInt(), ctx.getColor(R.color.qq_primary))
        listOf(R.drawable.ic_launcher_background, R.drawable.ic_launcher_foreground, R.mipmap.ic_launcher,
            R.mipmap.ic_launcher_round).forEach { assertNotNull(ctx.getDrawable(it)) }
        assertEquals(R.style.Theme_QQpontaj, ctx.packageManager.getApplicationInfo(ctx.packageName, 0).theme)
    }
}
