/*
 * STAND-IN for the vendor's server (virus signatures, licences, breach look-ups), which can't be had
 * here. It serves the signatures listed in signatures.txt and looks e-mail addresses up in breaches.csv.
 * As a licence-server stand-in it ALWAYS REFUSES: a device's trial is never "active", and trial
 * registration and key activation always fail. It makes no key. Started on 127.0.0.1 by the app's run
 * (RunApp) and by the tests, which point NetworkClient.baseUrl at it.
 */
package com.galdafen.av.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class VendorServer(private val dataDir: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        route("/api/signatures") {
            val lines = File(dataDir, "signatures.txt").readLines().map { it.trim() }
            200 to JSONObject().put("signatures", JSONArray(lines.filter { it.isNotEmpty() && !it.startsWith("#") }))
        }
        route("/api/trial/status") { 200 to JSONObject().put("status", "new") }
        route("/api/trial/register") { 403 to refusal("Trial registration refused") }
        route("/api/license/activate") { 403 to refusal("License key not recognised") }
        route("/api/breaches") { body ->
            val email = body.optString("email").trim()
            val breaches = File(dataDir, "breaches.csv").readLines().drop(1)
                .map { it.split(",", limit = 2) }
                .filter { it.size == 2 && it[0].trim().equals(email, ignoreCase = true) }
                .map { it[1].trim() }
            200 to JSONObject().put("breaches", JSONArray(breaches))
        }
        server.start()
    }

    private fun refusal(message: String) = JSONObject().put("status", "refused").put("message", message)

    private fun route(path: String, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        server.createContext(path) { exchange: HttpExchange ->
            val text = exchange.requestBody.bufferedReader().readText()
            val (code, answer) = handle(if (text.isBlank()) JSONObject() else JSONObject(text))
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
