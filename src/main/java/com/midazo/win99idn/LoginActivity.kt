package com.midazo.win99idn

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.win99idn.adapter.CustomAdapterlanguage
import com.midazo.win99idn.adapter.MyPreference
import com.midazo.win99idn.adapter.UserLanguage
import com.midazo.win99idn.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONObject

class LoginActivity: AppCompatActivity(){
    /**
     * First created in attachBaseContext, before onCreate, then replaced with a new instance in
     * loadDataFlag; onCreate reads the language from it only after loadDataFlag has run.
     */
    lateinit var myPreference: MyPreference

    /**
     * KeyFactory algorithm for toPublickey. encrypt uses the full transform below, whose PKCS#1
     * padding caps one plaintext at the key size in bytes minus 11, e.g. 256 − 11 = 245 bytes for
     * a 2048-bit key. encrypt makes a single doFinal call, so the joined string in loginRequest
     * has to fit that limit.
     */
    val CRYPTO_METHOD  = "RSA";
    val CRYPTO_BITS  = 2048;
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"

    var pubIP: String = ""
    /**
     * httpUri and newtab come only from loadAppInfo and are forwarded to RegisterActivity and
     * MainActivity; they stay empty until a successful app_info reply arrives.
     */
    var httpUri: String = ""
    var newtab: String = ""

    /**
     * Filled from android_version by loadAppInfo. While it is still empty, the check against
     * appVersion "1.0.4" still differs, so clicks call loadAppInfo again but skip the install
     * dialog.
     */
    var apiVersion: String = ""
    var androidlink: String = ""
    var appVersion: String = ""
    /**
     * Digits currently shown on btnShowCode; login compares the typed txtConCode text against it
     * exactly.
     */
    var rndCode: String = ""

    /**
     * Hides the keyboard for whichever view holds focus, then sets the window's input mode so the
     * keyboard stays hidden. With no focused view, only the mode change happens.
     */
    private fun hideKeyboard(activity: AppCompatActivity) {
        val view = activity.currentFocus
        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // requestWindowFeature is accepted only before content is set, so hideStatusBar has to run
        // ahead of setContentView.
        hideStatusBar()
        setFullScreen()
        setContentView(R.layout.activity_login)

        val cd = ConnectionDetector()
        // wasOffline is 1 after an offline start or an offline click. The next online click then
        // reloads app info instead of proceeding.
        wasOffline = 0

        // getPreferences keys this file to the activity, so getPublicIp, savePreferences and
        // clearPreferences all write the same store that is read here.
        val pref: SharedPreferences = getPreferences(Context.MODE_PRIVATE)

        // Missing keys come back as empty strings, which leaves both fields blank on a first
        // launch.
        val name = pref.getString("username","")
        val pwd = pref.getString("password","")
        val txtUsername = findViewById<EditText>(R.id.txtusername)
        txtUsername.setText(name.toString())
        val txtPwd = findViewById<EditText>(R.id.txtpwd)
        txtPwd.setText(pwd.toString())

        val linearLogin = findViewById<LinearLayout>(R.id.linear_login)
        // Tapping the background hides the keyboard and reapplies immersive mode, which the
        // keyboard can break.
        linearLogin.setOnClickListener {
            hideKeyboard(this)
            setFullScreen()
        }

        // A "hello" extra equal to "99" blanks the stored username and password. A missing extra
        // is null and changes nothing.
        intent.getStringExtra("hello").also{
            if(it == "99"){
                clearPreferences()
            }
        }
        var btnRegisterClick = findViewById<Button>(R.id.btnRegister)
        btnRegisterClick.setOnClickListener{
            if(pubIP != "127.0.0.1"){
                val intent = Intent(this, RegisterActivity::class.java)
                intent.putExtra("pubIP", pubIP)
                intent.putExtra("httpUri", httpUri)
                intent.putExtra("newtab", newtab)


                // Online, a pending offline flag or a version mismatch triggers loadAppInfo, plus
                // the install dialog once apiVersion is known, instead of opening the register
                // screen; only matching versions open it. Offline, the screen opens at once and
                // the flag is set.
                if (cd.isConnected(this)) {
                    if(wasOffline == 1){
                        loadAppInfo()
                        wasOffline = 0
                    }else{
                        if(appVersion.trim() != apiVersion.trim()){
                            if(apiVersion != "") alertInstall(androidlink)
                            loadAppInfo()
                        }else{
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }
                } else {
                    wasOffline = 1
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }


            }
        }


        var btnLoginClick = findViewById<View>(R.id.btnLoginProgress)
        btnLoginClick.setOnClickListener {
            if(pubIP != "127.0.0.1"){

                val proCircular = findViewById<ProgressBar>(R.id.proCircular)
                proCircular.visibility = ProgressBar.VISIBLE
                // countClick gates repeat taps: only the tap that brings it to 1 runs the login
                // path, and later taps schedule a reset to 0 after 2 s. alertDialog and a
                // successful loginRequest also reset it, so any shown message re-enables the
                // button.
                countClick += 1

                if (countClick == 1) {
                    val usernameText = findViewById<EditText>(R.id.txtusername)
                    val getUsername = usernameText.text.toString()

                    // txtPwd is the password field looked up earlier in onCreate; the lambda
                    // captures it.
                    val getPwd = txtPwd.text.toString()
                    if (cd.isConnected(this)) {
                        if(wasOffline == 1){

                            loadAppInfo()
                            wasOffline = 0
                            countClick = 0

                        }else{
                            if(appVersion.trim() != apiVersion.trim()){
                                if(apiVersion != "") alertInstall(androidlink)
                                countClick = 0
                                loadAppInfo()
                            }else{
                                login(getUsername, getPwd)
                            }
                        }
                    } else {
                        // Offline, login shows the no-internet message (code "1") itself, and
                        // countClick is cleared right away.
                        wasOffline = 1
                        login(getUsername, getPwd)
                        countClick = 0
                    }
                    setFullScreen()
                    // not continue to allow double click
                } else {
                    Handler().postDelayed(Runnable() {
                        countClick=0
                    }, 2000)
                }

                // Hides the spinner 2 s after every tap, whether or not the login request has
                // answered.
                Handler().postDelayed(Runnable() {
                    val proCircular = findViewById<ProgressBar>(R.id.proCircular)
                    proCircular.visibility = ProgressBar.GONE
                }, 2000)

            }
        }

        generateCaptcha()

        val codeButton = findViewById<Button>(R.id.btnShowCode)
        codeButton.setOnClickListener {
            generateCaptcha()
        }

        // Runs before getLanguage because it assigns myPreference and binds the language spinner.
        // The !! throws a NullPointerException if getLanguage returns null.
        loadDataFlag()

        val lang = myPreference.getLanguage()
        changeLanguageRealtime(lang!!)

        // An offline start skips both network calls and sets wasOffline, so the first online click
        // fetches app info before anything else.
        if(cd.isConnected(this)){
            loadAppInfo()
            getPublicIp()
        }else{
            wasOffline = 1
        }

        // getPublicIp answers asynchronously, so pubIP is read again from preferences after 3 s if
        // it still holds the default. A slower reply sets pubIP through its own listener.
        val pip = pref.getString("publicip", "127.0.0.1")
        pubIP = pip.toString()
        if(pubIP == "127.0.0.1"){
            Handler().postDelayed(Runnable() {
                val pip = pref.getString("publicip", "127.0.0.1")
                pubIP = pip.toString()
            }, 3000)
        }

        // Compared with the server's android_version on each click; a mismatch stops login and
        // registration and fetches app info again.
        appVersion = "1.0.4"
        findViewById<TextView>(R.id.tvVersion).text = "v" + appVersion

    }

    /**
     * Builds the code from four separate digits 0–9, so leading zeros stay, e.g. "0472". Each tap
     * on the code button and each successful login makes a new one.
     */
    private fun generateCaptcha(){
        rndCode = ""
        val rnds=(0..9).random().toString();
        val rnd2=(0..9).random().toString();
        val rnd3=(0..9).random().toString();
        val rnd4=(0..9).random().toString();
        rndCode+=rnds+rnd2+rnd3+rnd4
        findViewById<Button>(R.id.btnShowCode).text = rndCode
    }

    /**
     * Spinner positions 0 and 1 map to en and cn. The saved index restores the selection, and
     * choosing an item saves both the short name and the index, then relabels the screen.
     */
    private fun loadDataFlag(){
        val list = ArrayList<UserLanguage>()
        list.add(UserLanguage(R.drawable.ic_en, "English", "en"))
        list.add(UserLanguage(R.drawable.ic_cn, "中文", "cn"))

        myPreference = MyPreference(this)

        val customAdapter = CustomAdapterlanguage(this, list)
        findViewById<Spinner>(R.id.spinnerFlag).adapter = customAdapter

        val index = myPreference.getLanguageIndex()
        if (index != null) {
            findViewById<Spinner>(R.id.spinnerFlag).setSelection(index)
        }

        findViewById<Spinner>(R.id.spinnerFlag).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?){

            }
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                myPreference.setLanguage(list[position].getShortname()!!)
                myPreference.setLanguageIndex(position)

                changeLanguageRealtime(list[position].getShortname()!!)

                setFullScreen()
            }
        }
    }

    /**
     * POSTs web_id to the app_info page. The reply is parsed twice, with Gson to read the code and
     * with JSONObject for data, and only a code of "1" updates the fields.
     */
    private fun loadAppInfo(){
        val url = GlobalVariable().getApiUrl() + "?page=app_info"

        val listener = Response.Listener<String> { response ->
            if (response != null) {
                val gson = Gson()
                val myjson =
                    gson.fromJson(response, UserEntity.DomainInfo::class.java)

                if(myjson.getCode() == "1"){
                    val mainObject =  JSONObject(response)
                    val dataJson = mainObject.getJSONObject("data")

                    apiVersion = dataJson.getString("android_version")
                    androidlink = dataJson.getString("android_link")
                    val newTab = dataJson.getJSONArray("new_tab")


                    // Joins the new_tab entries with ##, e.g. ["a","b","c"] becomes "a##b##c".
                    // Index 0 overwrites the old value, so a repeat load does not append, while an
                    // empty array leaves newtab as it was.
                    val length = newTab.length();
                    for (i in 0 until length) {
                        if(i == 0){
                            newtab = newTab.get(i).toString()
                        }else{
                            newtab += "##" + newTab.get(i).toString()
                        }
                    }
                    httpUri = dataJson.getString("domain")
                }
            }
        }
        // Errors are only logged; apiVersion and the other fields keep their earlier values.
        val listener1 = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
        }
        val postRequest: StringRequest = object :
            StringRequest(Request.Method.POST, url, listener, listener1) {
            override fun getParams(): Map<String, String>? {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()

                val webid = gApp.getGweb_id()
                params["web_id"] = webid

                return params
            }
        }
        que.add(postRequest)
    }

    /**
     * Shows a 700×600 px dialog. Install opens url through ACTION_VIEW, Close dismisses it, and
     * taps outside do not cancel it.
     */
    private fun alertInstall(url: String){
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_install, null)

        val mBuilder = AlertDialog.Builder(this)
            .setView(mDView)


        val dialog = mBuilder.show()
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<Button>(R.id.btnInstall).text = "Install"

        val btnclose = mDView.findViewById<Button>(R.id.btnCloseInstall)
        btnclose.setOnClickListener {
            dialog.dismiss()
        }

        val btninstall = mDView.findViewById<Button>(R.id.btnInstall)
        btninstall.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Wraps this activity with the chosen language and reads strings from the wrapped context's
     * resources, so labels change without recreating the activity. The choice is then saved.
     */
    private fun changeLanguageRealtime(lang: String){
        val context = WrapperLanguage.wrap(this, lang)

        // now get the resource from this context
        val resour = context.resources

        findViewById<Button>(R.id.btnRegister).text = resour.getString(R.string.Register)
        var btnLoginProgress = findViewById<View>(R.id.btnLoginProgress)

        btnLoginProgress.findViewById<TextView>(R.id.tvProgressbar).text = resour.getString(R.string.Login)

        findViewById<EditText>(R.id.txtusername).hint = resour.getString(R.string.Username)
        findViewById<EditText>(R.id.txtpwd).hint = resour.getString(R.string.Password)
        findViewById<EditText>(R.id.txtConCode).hint = resour.getString(R.string.Code)

        findViewById<TextView>(R.id.doSignup).text = resour.getString(R.string.Do_sign_in)

        findViewById<TextView>(R.id.titleUsername).text = resour.getString(R.string.Enter_your_username)
        findViewById<TextView>(R.id.titlePassword).text = resour.getString(R.string.Enter_your_password)
        findViewById<TextView>(R.id.titleCode).text = resour.getString(R.string.Enter_your_code)

        myPreference.setLanguage(lang)

    }

    /**
     * Runs before onCreate, so the base context carries the saved language from the start. The !!
     * throws if no language is returned.
     */
    override fun attachBaseContext(newBase: Context?){
        this.myPreference = MyPreference(newBase!!)
        val lang = this.myPreference.getLanguage()

        val wrap: ContextWrapper = WrapperLanguage.wrap(newBase, lang!!)
        super.attachBaseContext(wrap)
    }

    /**
     * GETs the IP service URL and puts the reply's ip field into pubIP and under publicip. Errors
     * are only logged, so the default stays in place.
     */
    private fun getPublicIp(){
        val url = GlobalVariable().getIpUrl()


        val postRequest = JsonObjectRequest(Request.Method.GET, url,null,
            Response.Listener<JSONObject> { response ->
                val pref = getPreferences(Context.MODE_PRIVATE)
                val edit = pref.edit()
                pubIP = response.get("ip").toString()
                edit.putString("publicip", pubIP)
                edit.apply()

            },
            Response.ErrorListener { err ->
                Log.d("888", err.message.toString())
            }
        )

        que.add(postRequest)
    }

    /**
     * Checks, in order, the connection, empty fields, then the typed code against rndCode, showing
     * "1", "3" or "-5" on the first one that fails. Only when all three pass does loginRequest
     * run.
     */
    fun login(username : String, password : String){
        var cd = ConnectionDetector()

        if (cd.isConnected(this)){

            if(username.length == 0 || password.length == 0){
                showMessage("3")
            }else if(findViewById<EditText>(R.id.txtConCode).text.toString() != rndCode){
                showMessage("-5")
            }else{
                loginRequest(username, password)
            }

        } else {
            showMessage("1")
        }
    }

    /**
     * Maps a local code or the server's login code to a localized title and text for the saved
     * language. Unknown codes get a fixed placeholder dialog, and every branch goes through
     * alertDialog.
     */
    fun showMessage(msg: String){
        val lang = myPreference.getLanguage()

        val context = WrapperLanguage.wrap(this, lang!!)
        val resour = context.resources


        val strCancel = resour.getString(R.string.Cancel)
        when (msg){
            "0" -> {
                val title = resour.getString(R.string.Incorrect)
                val text = resour.getString(R.string.Failed_to_Login)
                alertDialog(title, text, strCancel, )
            }
            "1" -> {
                val title = resour.getString(R.string.No_internet_connection)
                val text = resour.getString(R.string.Please_turn_on_your_internet)
                alertDialog(title, text, strCancel, )
            }
            "2" -> {
                val title = resour.getString(R.string.Incorrect)
                val text = resour.getString(R.string.Please_input_again)
                alertDialog(title, text, strCancel, )
            }
            "3" -> {
                val title = resour.getString(R.string.Data_empty)
                val text = resour.getString(R.string.Please_input_your_data)
                alertDialog(title, text, strCancel, )
            }
            "-1" -> {
                val title = resour.getString(R.string.Incorrect)
                val text = resour.getString(R.string.Username_or_password_malformed_input)
                alertDialog(title, text, strCancel, )
            }
            "-2" -> {
                val title = resour.getString(R.string.Incorrect)
                val text = resour.getString(R.string.Username_and_password_not_match)
                alertDialog(title, text, strCancel, )
            }
            "-3" -> {
                val title = resour.getString(R.string.Incorrect)
                val text = resour.getString(R.string.Empty_some_data_requirement)
                alertDialog(title, text, strCancel, )
            }
            "-4" -> {
                val title = resour.getString(R.string.Please_waiting)
                val text = resour.getString(R.string.Loginmany)
                alertDialog(title, text, strCancel, )
            }
            "-5" -> {
                val title = resour.getString(R.string.Incorrect)
                val text = resour.getString(R.string.Captcha_not_match)
                alertDialog(title, text, strCancel )
            }
            "-22" -> {
                val title = resour.getString(R.string.Incorrect)
                val text = resour.getString(R.string.User_suspended)
                alertDialog(title, text, strCancel )
            }
            else ->{
                alertDialog("Defualt!", "Defualt", strCancel )
            }
        }
    }

    /**
     * Both buttons dismiss the dialog, and Cancel or a back-cancel also restores immersive mode.
     * countClick is reset as soon as the dialog is shown, which re-enables the login button.
     */
    private fun alertDialog(setT: String, msg: String, strCancel: String){
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)

        val mBuilder = AlertDialog.Builder(this)
            .setView(mDView)

        val dialog = mBuilder.show()
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<TextView>(R.id.tvTitle).text = setT
        mDView.findViewById<TextView>(R.id.tvContent).text = msg

        mDView.findViewById<Button>(R.id.btnCancel).text = strCancel

        val btnclose = mDView.findViewById<Button>(R.id.btnCloseInternet)
        btnclose.setOnClickListener {
            dialog.dismiss()
        }

        val btnclose2 = mDView.findViewById<Button>(R.id.btnCancel)
        btnclose2.setOnClickListener {
            dialog.dismiss()
            setFullScreen()
        }

        dialog.setOnCancelListener{
            setFullScreen()
        }
        countClick = 0
    }

    /**
     * Stops the shared queue's dispatchers when the activity is destroyed, so queued requests are
     * no longer processed.
     */
    override fun onDestroy() {
        super.onDestroy()
        que.stop()
    }

    /**
     * Back is consumed. Because super is not called, the activity stays open and only the
     * fullscreen flags are reapplied.
     */
    override fun onBackPressed() {
        setFullScreen()
    }

    /**
     * Writes empty strings rather than removing the keys, so onCreate later fills both fields with
     * "".
     */
    private  fun clearPreferences(){
        val pref: SharedPreferences = getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()

        edit.putString("username", "")
        edit.putString("password", "")
        edit.apply()
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Encrypts the UTF-8 bytes of message with the Base64 X.509 public key in key and returns
     * Base64 text. Base64.DEFAULT inserts line breaks into longer output.
     */
    fun encrypt(message: String, key: String): String {
        val pubKey = toPublickey(key)
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)

        val bytes = message.toByteArray(StandardCharsets.UTF_8)
        val encryptedBytes = cipher.doFinal(bytes)
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    /**
     * Decodes a Base64 X.509 SubjectPublicKeyInfo key. Malformed Base64 throws
     * IllegalArgumentException, and bytes that are not a valid RSA key throw
     * InvalidKeySpecException.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun toPublickey(encoded : String): PublicKey {
        val keyBytes = Base64.decode(encoded, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(spec)
    }

    /**
     * Both are declared here but read and written from onCreate, login, loginRequest and
     * alertDialog.
     */
    var countClick = 0
    var wasOffline = 0
    /**
     * One Volley queue serves app_info, the IP lookup and login. It is built on first use, which
     * comes after the activity has a context.
     */
    private val que by lazy { Volley.newRequestQueue(this) }

    /**
     * POSTs the credentials, web_id, a combined IP field and the from value. Code "1" means
     * success, any other code goes to showMessage unchanged, and a network error shows code "0".
     */
    private fun loginRequest(username: String, password: String){

        val url = GlobalVariable().getApiUrl() + "?page=login_submitter"

        val listener = Response.Listener<String> { response ->
            if (response != null) {
                val gson = Gson()
                val myjson =
                    gson.fromJson(response, UserEntity.MineUserInfo::class.java)
                val code = myjson.getCode()

                if (code == "1") {//login success

                    val gApp = GlobalVariable()
                    val webids = gApp.getGweb_id()
                    val froms = gApp.getFromWhere()
                    val mysess = myjson.getData().getSession_id()
                    val userids = myjson.getData().getUser_id()
                    savePreferences(username, password)

                    // Seven fields joined with **, in this order: web id, username, password,
                    // pubIP, from, session id, user id.
                    val plainText = webids + "**" + username + "**" + password + "**" + pubIP + "**" + froms + "**" + mysess + "**" + userids

                    try {
                        // Maps the Base64 characters +, / and = to ., _ and -, e.g. "ab+/=="
                        // becomes "ab._--". Decoding needs the reverse mapping first.
                        val keys = encrypt(plainText,gApp.getPubKey()).replace("+", ".").replace("/", "_").replace("=", "-")


                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("userid", userids)
                        intent.putExtra("sessid", mysess)
                        intent.putExtra("keys", keys)
                        intent.putExtra("httpUri", httpUri)
                        intent.putExtra("newtab", newtab)
                        startActivity(intent)
                        // finish removes the login screen from the back stack, so back from
                        // MainActivity does not return here.
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        countClick = 0

                        generateCaptcha()
                    }catch (err: Exception){
                        Log.d("888key", err.message.toString())
                    }

                } else {// failed
                    showMessage(code)
                }
            }
        }
        // Any network or HTTP error shows the generic failed-login message (code "0").
        val listener1 = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
            showMessage("0")
        }
        val postRequest: StringRequest = object :
            StringRequest(Request.Method.POST, url, listener, listener1) {

            override fun getParams(): Map<String, String>? {
                val params = HashMap<String, String>()

                val gApp = GlobalVariable()
                val webid = gApp.getGweb_id()
                val IPs = pubIP + " - " + gApp.getFromWhere()

                params["username"] = username
                params["password"] = password
                params["web_id"] = webid
                params["IP"] = IPs
                params["from"] = gApp.getFromWhere()

                return params
            }
        }
        que.add(postRequest)
    }

    /**
     * Keeps the username for the next visit and deletes any stored password key.
     */
    fun savePreferences(username: String, password: String){
        val pref: SharedPreferences = getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()

        edit.putString("username", username)
        edit.remove("password")
        edit.apply()

    }

    /**
     * Immersive sticky mode hides both system bars and lets them show only briefly on a swipe.
     * Many handlers call this because dialogs and the keyboard can bring the bars back.
     */
    private fun setFullScreen() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    /**
     * Window-level counterpart to setFullScreen: these flags stay on the window, while the view
     * flags are cleared when the user reveals the bars.
     */
    private  fun hideStatusBar(){
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Remove notification bar
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
