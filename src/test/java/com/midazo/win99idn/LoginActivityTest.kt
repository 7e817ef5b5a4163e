/*
 * Drives LoginActivity under Robolectric against ApiStub, which is started before each test so
 * that api.url and ip.url point at it. The tests type into the form and tap sign-in through
 * Start's signIn helper. They wait with await, which idles the main looper until a value appears,
 * and read dialogs through ShadowDialog. They cover saved preferences, language switching, the
 * shown code, keyboard and back handling, what MainActivity and RegisterActivity load, sign-in
 * with a sealed key, failure dialogs, the version check, and registration that waits for the
 * public address.
 */
package com.midazo.win99idn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.midazo.win99idn.Start.Companion.await
import com.midazo.win99idn.Start.Companion.ready
import com.midazo.win99idn.Start.Companion.signIn
import com.midazo.win99idn.Start.Companion.web
import com.midazo.win99idn.stubs.ApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.KeyFactory
import java.time.Duration
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CountDownLatch
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * ApiStub.start releases any held address gate and points the URLs at the server again; the
     * server itself is created once, on first use.
     */
    @Before
    fun stub() = ApiStub.start()

    /**
     * setup() runs the activity through create, start and resume, so its launch work has begun by
     * the time it returns.
     */
    private fun launch(intent: Intent = Intent()) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Searches the window's decor view, so it finds a view anywhere in the activity's layout.
     */
    private fun LoginActivity.text(id: Int) = text(window.decorView, id)

    private fun LoginActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Waits up to 10 s for the latest dialog to be showing and returns its root view; if no dialog
     * shows, the !! throws.
     */
    private fun dialog() = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }!!.window!!.decorView

    @Test
    fun launchShowsSavedUsernameButNoPasswordFullScreenAndHello99ClearsThem() {
        // A first launch saves both values. The next launch must restore the username only and
        // leave the password field empty.
        launch().savePreferences("alice", "secret1")
        val login = launch()
        assertEquals("alice", login.text(R.id.txtusername))
        assertEquals("", login.text(R.id.txtpwd))
        assertEquals("v1.0.4", login.text(R.id.tvVersion))
        // The flags are masked with FLAG_FULLSCREEN; a nonzero result means the window is full
        // screen.
        assertTrue(login.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertNull(login.supportActionBar)
        // A hello extra of "99" must store empty strings rather than remove the keys, so getString
        // gives "" and not its null default.
        val cleared = launch(Intent().putExtra("hello", "99"))
        assertEquals("", cleared.getPreferences(Context.MODE_PRIVATE).getString("username", null))
        assertEquals("", cleared.getPreferences(Context.MODE_PRIVATE).getString("password", null))
    }

    @Test
    fun chineseRelabelsAtOnceAndOpensTheNextLaunchAndItsDialogs() {
        val login = launch()
        assertEquals("Register", login.text(R.id.btnRegister))
        // Position 1 of the language spinner is Chinese. The idle lets the selection listener run,
        // and it must relabel this same instance.
        login.findViewById<Spinner>(R.id.spinnerFlag).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("注册", login.text(R.id.btnRegister))
        assertEquals("请输入密码", login.text(R.id.titlePassword))
        // A new launch must read back both the saved language and its index, so its strings and
        // its spinner start in Chinese.
        val next = launch()
        assertEquals("登录", next.getString(R.string.Login))
        assertEquals(1, next.findViewById<Spinner>(R.id.spinnerFlag).selectedItemPosition)
        ready(next)
        // Empty fields must bring up the empty-data dialog, with its title in Chinese too.
        next.signIn("", "")
        assertEquals("数据为空", text(dialog(), R.id.tvTitle))
    }

    @Test
    fun codeButtonShowsFourDigitsAndATapDrawsANewOne() {
        val login = launch()
        // Taps five times and reads the label after each tap. Every label must be four digits and
        // at least two must differ, so a code that never changes fails.
        val codes = (1..5).map { login.tap(R.id.btnShowCode); login.text(R.id.btnShowCode) }
        assertTrue(codes.all { it.matches(Regex("\\d{4}")) })
        assertTrue(codes.toSet().size > 1)
    }

    @Test
    fun backgroundTapHidesKeyboardAndBackKeepsTheScreen() {
        val login = launch()
        val imm = login.getSystemService(InputMethodManager::class.java)
        val field = login.findViewById<EditText>(R.id.txtusername)
        shadowOf(login).setCurrentFocus(field) // Robolectric's Activity keeps its own focus
        imm.showSoftInput(field, 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        // A tap on the layout root must hide the soft keyboard, and back must then leave the
        // activity running.
        login.tap(R.id.linear_login)
        assertFalse(shadowOf(imm).isSoftInputVisible)
        login.onBackPressed()
        assertFalse(login.isFinishing)
    }

    @Test
    fun mainLoadsSiteWithKeyAndSendsNewtabLinksOutRegisterLoadsSite() {
        // The newtab extra uses the same "##" format that MainActivity splits.
        val intent = Intent().putExtra("httpUri", "https://m.site.example").putExtra("keys", "K")
            .putExtra("newtab", "livechat##t.me")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = shadowOf(web(main))
        assertEquals("https://m.site.example?keys=K", web.lastLoadedUrl)
        // This URL contains neither entry, so the client returns false and no outside activity
        // starts.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web(main), "https://m.site.example/games"))
        assertNull(shadowOf(main).nextStartedActivity)
        // The URL contains "t.me", so the client takes over the load and starts an ACTION_VIEW
        // intent for that same URL.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web(main), "https://t.me/help"))
        val out = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://t.me/help", out.dataString)
        // With the same intent, RegisterActivity must load httpUri alone, without the keys query.
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        assertEquals("https://m.site.example", shadowOf(web(register)).lastLoadedUrl)
    }

    @Test
    fun signInOpensMainWithSealedKeyOnceAndSavesTheUsername() {
        val login = launch()
        // ready waits until the app info has set httpUri and the public address is no longer
        // 127.0.0.1.
        ready(login)
        login.signIn("alice", "secret1")
        login.tap(R.id.btnLoginProgress) // a second tap within 2 s does nothing
        val main = await { shadowOf(login).nextStartedActivity }!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // userid, httpUri and newtab must be passed on from the stub's login and app_info answers.
        assertEquals("1001", main.getStringExtra("userid"))
        assertEquals("https://m.site.example", main.getStringExtra("httpUri"))
        assertEquals("livechat##t.me", main.getStringExtra("newtab"))
        // The private key paired with the app's public key opens the sealed keys extra.
        val key = File("stubs/site-key.txt").readText().trim()
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))))
        // keys is Base64 with '.', '_' and '-' in place of '+', '/' and '='. The test maps them
        // back before decoding, and the MIME decoder skips any line breaks.
        val keys = main.getStringExtra("keys")!!.replace(".", "+").replace("_", "/").replace("-", "=")
        val plain = String(cipher.doFinal(Base64.getMimeDecoder().decode(keys)))
        // The plain text joins web id, username, password, public address, source, session id and
        // user id with "**". Here ::1 appears in its full form, 0:0:0:0:0:0:0:1.
        assertEquals("1**alice**secret1**0:0:0:0:0:0:0:1**android**${main.getStringExtra("sessid")}**1001", plain)
        assertEquals("alice", login.getPreferences(Context.MODE_PRIVATE).getString("username", null))
        // After the wait and an idle, no second activity may have started, which shows the
        // repeated tap was ignored.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun wrongPairThenOfflineShowTheirDialogsAndRegisterStillOpens() {
        val login = launch()
        ready(login)
        // A wrong pair gets code -2 from ApiStub whether or not the user exists, and that code
        // must show the mismatch dialog.
        login.signIn("bob", "wrong")
        assertEquals("Username and password not match", text(dialog(), R.id.tvContent))
        // With no active network, ConnectionDetector reports false, so the next tap must show the
        // no-connection dialog.
        shadowOf(login.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login.tap(R.id.btnLoginProgress)
        assertEquals("No internet connection", text(dialog(), R.id.tvTitle))
        // Register must still open while there is no network.
        login.tap(R.id.btnRegister)
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun outOfDateAppOffersInstallOnSignInOnceTheAppInfoIsIn() {
        // The stub now publishes 2.0.0, which is newer than the app's v1.0.4, so sign-in must
        // offer an install.
        System.setProperty("stub.version", "2.0.0")
        System.setProperty("api.url", "http://[::1]:1/index.php") // the app info can't be had
        try {
            val login = launch()
            // Only the address is awaited, because httpUri stays empty while the app info cannot
            // be fetched.
            await { login.pubIP.takeIf { it != "127.0.0.1" } }
            login.signIn("alice", "secret1")
            assertNull(ShadowDialog.getLatestDialog()) // no prompt without a link; the tap asks for the app info again
            // Restarting points api.url at the live server again, so the next tap can fetch the
            // app info.
            ApiStub.start()
            login.tap(R.id.btnLoginProgress)
            await { login.httpUri.takeIf { it != "" } }
            // Now that httpUri is set, this tap meets the newer version and must open the install
            // dialog.
            login.tap(R.id.btnLoginProgress)
            val install = dialog()
            // Install must open the app.apk link from app_info in a viewer, and close must dismiss
            // the dialog.
            install.findViewById<View>(R.id.btnInstall).performClick()
            val view = shadowOf(login).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https://m.site.example/app.apk", view.dataString)
            install.findViewById<View>(R.id.btnCloseInstall).performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            // Clearing the version keeps later tests at 1.0.4; api.url is reset by the next
            // ApiStub.start.
            System.clearProperty("stub.version")
        }
    }

    @Test
    fun registerWaitsForTheAddressThenOpensWithTheAppInfo() {
        ApiStub.ipGate = CountDownLatch(1) // the address comes in after the screen reads it again at 3 s
        val login = launch()
        // Moves the main looper's clock on by 3 s, so the screen's delayed re-read of the address
        // runs while the address is still held back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        login.tap(R.id.btnRegister)
        // With no address yet, the register tap must start nothing.
        assertNull(shadowOf(login).nextStartedActivity)
        // Releasing the gate lets the held public-IP request answer.
        ApiStub.ipGate.countDown()
        ready(login)
        login.tap(R.id.btnRegister)
        val register = shadowOf(login).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, register.component!!.className)
        // The address is the IPv6 loopback as the stub echoes it, and it must be passed on along
        // with the app info extras.
        assertEquals("0:0:0:0:0:0:0:1", register.getStringExtra("pubIP"))
        assertEquals("https://m.site.example", register.getStringExtra("httpUri"))
        assertEquals("livechat##t.me", register.getStringExtra("newtab"))
    }
}
