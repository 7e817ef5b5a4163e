package com.midazo.win99idn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.midazo.win99idn.stubs.ApiStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start: the host's part. It starts the stand-in API (stubs/), launches the manifest's launcher
 * activity under Robolectric as Android would, lets the app info and the address come in, and prints
 * what the screen shows. Given -Dusername=… -Dpassword=…, it types them and the code shown, signs in
 * and prints what follows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ApiStub.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = open(launch)
        ready(screen as LoginActivity)
        show(screen.window.decorView)
        val username = System.getProperty("username") ?: return
        screen.signIn(username, System.getProperty("password", ""))
        val next = await { shadowOf(screen).nextStartedActivity ?: ShadowDialog.getLatestDialog() }
        if (next is android.content.Intent) {
            val opened = open(next)
            println("${opened.javaClass.simpleName}: ${shadowOf(web(opened)).lastLoadedUrl}")
        } else if (next is android.app.Dialog) show(next.window!!.decorView)
    }

    companion object {
        // starts the activity that the intent names, as Android would
        @Suppress("UNCHECKED_CAST")
        fun open(intent: android.content.Intent): Activity =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

        fun show(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) {
                val text = view.text.ifEmpty { view.hint ?: "" }
                if (text.isNotEmpty()) println(view.resources.getResourceEntryName(view.id) + ": " + text)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
        }

        fun web(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

        // runs the main looper until get() gives something, 10 s at most
        fun <T> await(get: () -> T?): T? {
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                get()?.let { return it }
                Thread.sleep(50)
            }
            return null
        }

        // types the username, the password and the code shown, and taps sign-in
        fun LoginActivity.signIn(username: String, password: String) {
            findViewById<EditText>(R.id.txtusername).setText(username)
            findViewById<EditText>(R.id.txtpwd).setText(password)
            findViewById<EditText>(R.id.txtConCode).setText(findViewById<TextView>(R.id.btnShowCode).text)
            findViewById<View>(R.id.btnLoginProgress).performClick()
        }

        // the app info and the public address come in
        fun ready(login: LoginActivity) {
            await { (login.httpUri != "" && login.pubIP != "127.0.0.1").takeIf { it } }
        }
    }
}
