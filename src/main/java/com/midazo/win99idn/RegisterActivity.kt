package com.midazo.win99idn

// the site at httpUri with no key, where a new user registers
class RegisterActivity : MainActivity() {
    override fun address() = intent.getStringExtra("httpUri").orEmpty()
}
