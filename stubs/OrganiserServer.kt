// Stand-in for the rally organiser's two servers, which can't be had here: the disable-code check
// (POST form field "code" to /wp-json/cards/v1/validate-disable-code, answering JSON success,
// start_row and end_row) and the card submission (POST JSON to
// /umbraco/surface/controlekaart/saveAppEquipeKaart, where a 2xx answer means saved). One small
// HTTP server on 127.0.0.1 serves both; the app is pointed at it with the system properties
// controlecard.disableCodeUrl and controlecard.submitUrl.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class OrganiserServer(
    /** The codes this server knows, each with the first and last row that it disables. */
    private val disableCodes: Map<String, Pair<Int, Int>> = mapOf("NEUTRAL12" to Pair(12, 14), "FINISH31" to Pair(31, 36)),
    port: Int = 0,
) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every card that was accepted, in the order it came in. */
    val savedCards: MutableList<JSONObject> = CopyOnWriteArrayList()

    val disableCodeUrl: String get() = "${baseUrl()}/wp-json/cards/v1/validate-disable-code"
    val submitUrl: String get() = "${baseUrl()}/umbraco/surface/controlekaart/saveAppEquipeKaart"

    init {
        server.createContext("/wp-json/cards/v1/validate-disable-code") { exchange ->
            try { validateDisableCode(exchange) } finally { exchange.close() }
        }
        server.createContext("/umbraco/surface/controlekaart/saveAppEquipeKaart") { exchange ->
            try { saveCard(exchange) } finally { exchange.close() }
        }
    }

    fun start(): OrganiserServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun baseUrl() = "http://127.0.0.1:${server.address.port}"

    private fun validateDisableCode(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return answer(exchange, 405, JSONObject().put("success", false))
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }.associate { field ->
            URLDecoder.decode(field.substringBefore("="), "UTF-8") to URLDecoder.decode(field.substringAfter("="), "UTF-8")
        }
        val range = disableCodes[form["code"]?.trim()?.uppercase()]
        val reply = JSONObject().put("success", range != null)
        if (range != null) reply.put("start_row", range.first).put("end_row", range.second)
        answer(exchange, 200, reply)
    }

    private fun saveCard(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return answer(exchange, 405, JSONObject().put("success", false))
        val problem = try {
            cardProblem(JSONObject(exchange.requestBody.readBytes().decodeToString()))
        } catch (e: Exception) {
            "not JSON: ${e.message}"
        }
        answer(exchange, if (problem == null) 200 else 400, JSONObject().put("success", problem == null).put("message", problem ?: "saved"))
    }

    /** Checks a submitted card and keeps it; returns what is wrong with it, or null once kept. */
    private fun cardProblem(card: JSONObject): String? {
        for (field in listOf("eqNumber", "eqId", "cardNumber", "cardId")) {
            if (card.optInt(field, 0) <= 0) return "$field must be a positive number"
        }
        if (card.optString("rallyCode").isBlank()) return "rallyCode is missing"
        val rows = card.optJSONArray("rows") ?: return "rows are missing"
        if (rows.length() != 30) return "a card has 30 rows, not ${rows.length()}"
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: return "row ${i + 1} is not an object"
            if (row.optInt("id") != i + 1) return "row ${i + 1} has id ${row.opt("id")}"
            for (col in 1..4) {
                val cell = row.opt("col$col") as? String ?: return "row ${i + 1} col$col is not text"
                if (cell.length > 1) return "row ${i + 1} col$col holds more than one character"
            }
        }
        savedCards.add(card)
        return null
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Serves both paths on 127.0.0.1 at the port given (8080 if none) until the process is stopped. */
fun main(args: Array<String>) {
    val server = OrganiserServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("controlecard.disableCodeUrl=${server.disableCodeUrl}")
    println("controlecard.submitUrl=${server.submitUrl}")
}
