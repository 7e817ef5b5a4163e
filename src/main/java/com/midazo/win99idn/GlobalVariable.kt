package com.midazo.win99idn

class GlobalVariable {
    fun getGweb_id() = "1"

    fun getFromWhere() = "android"

    // the site's RSA public key (X.509, Base64): it seals the key that sign-in hands to MainActivity
    fun getPubKey() = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtLmv4rTxqy5lkJqCfXTlH6Mo44TxCAw9vi14OzbRb+Nb6jyczblZ3tpTPO65GVlv6KKdjsmmnS2LnALaYqs/n2kpUpAlFoCrWKHAoAH9ON3lWv1DbDkZW/QyfRAlSSBxzbjc1x+lvs6/g5pCO7G5ilge++y0Y0OS7TE7YmANouzHzWq7DBPWzLsDporHMwXFiQ4Ss1mSdqnQuQuMRASYKfQ0E9q0/HdGBu5R13TIdaa1SRGqBcFOIBclDBE+RlaUkLj0uDWLZG8gTP4TEwud664si8ExFFvpj9pX8FXLapoiCVQNGbexLLWa6929inIYupqdYZrSrbIDaSYLwVAdhQIDAQAB"

    // where the app's API and the public-IP service are; a system property points them elsewhere
    fun getApiUrl(): String = System.getProperty("api.url", "https://api.app-backend.example/index.php")

    fun getIpUrl(): String = System.getProperty("ip.url", "https://api.ipify.org?format=json")
}
