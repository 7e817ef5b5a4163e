/*
 * Holds the API's reply codes and the session and user ids from sign-in. Each field starts as an
 * empty string, or an empty Data, until a reply fills it.
 */
package com.midazo.win99idn

// the API's answers, as Gson reads them
class UserEntity {
    class DomainInfo {
        private var code = ""
        fun getCode() = code
    }

    class MineUserInfo {
        private var code = ""
        private var data = Data()
        fun getCode() = code
        fun getData() = data
    }

    class Data {
        private var session_id = ""
        private var user_id = ""
        fun getSession_id() = session_id
        fun getUser_id() = user_id
    }
}
