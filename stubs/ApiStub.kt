// Stand-in for the servers that LoginActivity calls and that can't be had here: the app's API
// (index.php?page=app_info and ?page=login_submitter, form posts) and the public-IP service (any other path).
// It binds the IPv6 loopback [::1], so the address that it echoes is never "127.0.0.1", and points
// GlobalVariable's settings (api.url, ip.url) at itself. Users stand in stubs/users.txt; the site's
// private key, which opens the key that sign-in builds, in stubs/site-key.txt.
package com.midazo.win99idn.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CountDownLatch

object ApiStub {
    // web id: the site's domain, then its new_tab entries
    private val sites = mapOf("1" to listOf("https://m.site.example", "livechat", "t.me"))
    private val users = File("stubs/users.txt").readLines().filter { !it.startsWith("#") }.map { it.split(" ") }.associateBy { it[0] }
    private val fails = HashMap<String, Int>()

    // a test may hold the address back, as a slow network would, and count it down to answer
    @Volatile var ipGate = CountDownLatch(0)

    private val base: String by lazy {
        val server = HttpServer.create(InetSocketAddress("::1", 0), 0)
        server.createContext("/") { ex ->
            val form = parse(ex.requestBody.readBytes().decodeToString())
            val answer = when (parse(ex.requestURI.query.orEmpty())["page"]) {
                "app_info" -> appInfo(form["web_id"])
                "login_submitter" -> login(form)
                else -> { ipGate.await(); mapOf("ip" to ex.remoteAddress.address.hostAddress) }
            }
            val body = Gson().toJson(answer).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        "http://[::1]:" + server.address.port
    }

    fun start() {
        ipGate.countDown()
        System.setProperty("api.url", "$base/index.php")
        System.setProperty("ip.url", "$base/?format=json")
    }

    private fun parse(text: String) = text.split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    // the version published is a setting, so that an out-of-date app can be tried
    private fun appInfo(webId: String?): Map<String, Any> {
        val site = sites[webId] ?: return mapOf("code" to "0")
        val data = mapOf(
            "android_version" to System.getProperty("stub.version", "1.0.4"),
            "android_link" to site[0] + "/app.apk", "new_tab" to site.drop(1), "domain" to site[0])
        return mapOf("code" to "1", "data" to data)
    }

    private fun login(form: Map<String, String>): Map<String, Any> {
        val name = form["username"].orEmpty()
        val user = users[name]
        val code = when {
            form["web_id"] !in sites -> "0"
            listOf("username", "password", "web_id", "IP", "from").any { form[it].isNullOrEmpty() } -> "-3"
            !name.matches(Regex("\\w+")) -> "-1"
            (fails[name] ?: 0) >= 3 -> "-4"
            user == null || user[1] != form["password"] -> { fails[name] = (fails[name] ?: 0) + 1; "-2" }
            user[3] == "suspended" -> "-22"
            else -> "1"
        }
        if (code != "1") return mapOf("code" to code)
        fails.remove(name)
        return mapOf("code" to "1", "data" to mapOf("session_id" to UUID.randomUUID().toString(), "user_id" to user!![2]))
    }
}
