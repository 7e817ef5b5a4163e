/*
 * Shows a site in a full-window WebView with JavaScript on, loading whatever address() builds from
 * the intent; RegisterActivity overrides address() alone. A link whose URL contains any newtab
 * entry goes to an outside viewer instead.
 */
package com.midazo.win99idn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

// the site at httpUri, signed in with the key from LoginActivity; a link to a newtab entry opens outside
open class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Entries are split on "##" and blanks are dropped, so "livechat##t.me" gives [livechat,
        // t.me] and a missing extra gives none.
        val newtab = intent.getStringExtra("newtab").orEmpty().split("##").filter { it.isNotEmpty() }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load the URL itself.
                if (newtab.none { url.contains(it) }) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }
        setContentView(web)
        web.loadUrl(address())
    }

    open fun address() = intent.getStringExtra("httpUri") + "?keys=" + intent.getStringExtra("keys")
}
