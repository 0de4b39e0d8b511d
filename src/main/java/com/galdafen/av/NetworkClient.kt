package com.galdafen.av

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Talks to the vendor's server; every call runs on its own thread and answers through its callback
object NetworkClient {
    // The vendor's API; a run or a test points it at another server
    var baseUrl = "https://vendor.example/api"

    fun fetchSignatures(onResult: (List<String>) -> Unit) =
        call("signatures", null) { onResult(it?.optJSONArray("signatures").strings() ?: emptyList()) }

    // null = server unreachable
    fun checkTrialStatus(androidId: String?, onResult: (JSONObject?) -> Unit) =
        call("trial/status", JSONObject().put("device_id", androidId), onResult)

    // Calls back only once the server has started the trial
    fun registerTrial(androidId: String?, onDone: () -> Unit) =
        call("trial/register", JSONObject().put("device_id", androidId)) {
            if (it?.optString("status") == "active") onDone()
        }

    fun activateLicense(key: String, androidId: String?, onResult: (JSONObject?) -> Unit) =
        call("license/activate", JSONObject().put("license_key", key).put("device_id", androidId), onResult)

    // The names of the breaches that hold the address; null = no answer
    fun checkEmailBreaches(email: String, onResult: (List<String>?) -> Unit) =
        call("breaches", JSONObject().put("email", email)) { onResult(it?.optJSONArray("breaches").strings()) }

    private fun JSONArray?.strings(): List<String>? = this?.let { a -> List(a.length()) { a.getString(it) } }

    private fun call(path: String, body: JSONObject?, onResult: (JSONObject?) -> Unit) {
        Thread {
            val response = try {
                val conn = URL("$baseUrl/$path").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
                JSONObject(stream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                null
            }
            onResult(response)
        }.start()
    }
}
