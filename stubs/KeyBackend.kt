/*
 * Runs a local HTTP server on a free port that rejects any request whose Vendor-Id or Api-Key
 * header differs from the constructor values, and otherwise issues per-terminal random hex keys:
 * getAuthKey reuses a stored key, and updateAuthKey replaces it.
 */
package com.syleno.blesdk.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syleno.blesdk.api.model.request.GetAuthKeyRequest
import com.syleno.blesdk.api.model.request.UpdateAuthKeyRequest
import com.syleno.blesdk.api.model.response.AuthKeyResponse
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Replacement of the fleet backend that issues terminal auth keys: an HTTP server on 127.0.0.1 that
 * accepts one vendor id and API key and keeps one random 64-character hex key per terminal.
 */
class KeyBackend(private val vendorId: String, private val apiKey: String) {
    private val gson = Gson()
    private val random = SecureRandom()
    private val keys = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requestCount = AtomicInteger()
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun keyOf(terminalId: String): String? = keys[terminalId]

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        val body = exchange.requestBody.reader().readText()
        val (code, answer) = when {
            exchange.requestHeaders.getFirst("Vendor-Id") != vendorId ||
                exchange.requestHeaders.getFirst("Api-Key") != apiKey -> 401 to "Invalid vendor id or API key"
            exchange.requestURI.path.endsWith("/getAuthKey") -> {
                val terminalId = gson.fromJson(body, GetAuthKeyRequest::class.java).terminalId
                200 to gson.toJson(AuthKeyResponse(keys.getOrPut(terminalId) { randomKey() }))
            }
            exchange.requestURI.path.endsWith("/updateAuthKey") -> {
                val key = randomKey()
                keys[gson.fromJson(body, UpdateAuthKeyRequest::class.java).terminalId] = key
                200 to gson.toJson(AuthKeyResponse(key))
            }
            else -> 404 to "Unknown call"
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun randomKey(): String {
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
