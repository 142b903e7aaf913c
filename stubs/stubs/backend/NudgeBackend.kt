/*
 * Stand-in for the SDK's backend, which can't be had: a small HTTP server on 127.0.0.1 that answers
 * every call the SDK makes (NudgeCentralRepository, TrackEventRequest, TraceRequestLambda,
 * ScreenshotRepository, font and asset downloads). Every reply is computed from the campaigns JSON
 * file given at start and from what was sent before: users (uid assigned here), events, leads,
 * responses, referral codes, coins, streaks and rewards are kept in memory.
 * SDK calls sit under /api/sdk/ (NudgeSessionData.baseUrl), the global ones under /api/
 * (globalUrl), files beside the data file under /assets/, screenshot uploads under /upload/, and
 * the campaigns' custom APIs under /api/custom/ (answered with the name, query and body they got).
 */
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import kotlin.random.Random

/**
 * args: the campaigns file (default src/test/resources/campaigns.json) and the port (default 8080).
 */
fun main(args: Array<String>) {
    val server = start(args.getOrElse(1) { "8080" }.toInt(), args.getOrElse(0) { "src/test/resources/campaigns.json" })
    println("Backend stand-in: baseUrl http://127.0.0.1:${server.address.port}/api/sdk/, globalUrl http://127.0.0.1:${server.address.port}/api/")
}

/**
 * Starts the backend on 127.0.0.1:port (0 picks a free port) with the campaigns in file; stop it
 * with stop(0) on the result.
 */
fun start(port: Int, file: String): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val data = JsonParser.parseString(File(file).readText()).asJsonObject
    val backend = NudgeBackend(data, File(File(file).absoluteFile.parentFile, "assets"), "http://127.0.0.1:${server.address.port}/")
    server.createContext("/") { backend.handle(it) }
    server.start()
    return server
}

/**
 * Every call the server got, in order, as "METHOD path?query body", so a run can see what the SDK sent.
 */
val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

/**
 * The headers of each call, in the order of requests (header names as the server saw them); both
 * lists grow together under requests' lock.
 */
val headers: MutableList<Map<String, List<String>>> = java.util.concurrent.CopyOnWriteArrayList()

private class User(val uid: String, var extId: String) {
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    val props = JsonObject()
    var refCode: String? = null
    var refBy: String? = null
    val coins = LinkedHashMap<String, Int>()
}

private class Streak(var count: Int = 0, var last: LocalDate? = null, var lost: Int = 0)

private class Reward(val uid: String, val json: JsonObject)

private class Reply(val code: Int, val body: Any)

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive }?.asInt
private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject.objs(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

private fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((key, value) in pairs) when (value) {
        null -> {}
        is JsonElement -> add(key, value)
        is Number -> addProperty(key, value)
        is Boolean -> addProperty(key, value)
        else -> addProperty(key, value.toString())
    }
}

private fun message(code: Int, text: String) = Reply(code, json("message" to text))

private class NudgeBackend(private val data: JsonObject, private val assetDir: File, private val base: String) {
    private val tasks = data.objs("tasks").associateBy { it.str("id") }
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, JsonObject>()
    private val events = ArrayList<JsonObject>()
    private val leads = ArrayList<Pair<String, JsonObject>>()
    private val responses = HashMap<String, JsonArray>()
    private val triggers = HashMap<String, Int>()
    private val streaks = HashMap<String, Streak>()
    private val rewards = ArrayList<Reward>()
    private val spins = HashMap<String, Int>()
    private val traces = ArrayList<JsonObject>()
    private val pages = ArrayList<JsonObject>()
    private val uploads = HashMap<String, ByteArray>()
    private var ids = 0

    fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            message(400, "Bad request: ${e.message}")
        }
        val bytes = (reply.body as? ByteArray) ?: reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "application/octet-stream" else "application/json")
        if (exchange.requestURI.path.startsWith("/api/sdk/")) {
            exchange.responseHeaders.add("trace-id", "t${++ids}")
            exchange.responseHeaders.add("span-id", "s$ids")
        }
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        synchronized(requests) {
            headers.add(HashMap(exchange.requestHeaders))
            requests.add("${exchange.requestMethod} ${exchange.requestURI} ${if (exchange.requestMethod == "PUT") "${raw.size} bytes" else String(raw)}")
        }
        val body = if (raw.isEmpty() || exchange.requestMethod == "PUT") JsonObject() else JsonParser.parseString(String(raw)).asJsonObject
        if (path.startsWith("/api/sdk/")) {
            if (data.str("api_key") != null && exchange.requestHeaders.getFirst("apikey") != data.str("api_key")) {
                return message(401, "Invalid api key")
            }
            return sdk(path.removePrefix("/api/sdk/"), query, body)
        }
        return when {
            path == "/api/internal/fe/trace" -> {
                traces.add(body)
                Reply(200, json("traces" to traces.size))
            }
            path == "/api/pages/screenshot/url" -> {
                val key = query["key"] ?: return message(400, "No key")
                Reply(200, json("url" to "${base}upload/$key", "file" to key))
            }
            path == "/api/pages" -> {
                pages.add(body)
                Reply(200, json("page_id" to (body.str("page_id") ?: "p${pages.size}"), "pages" to pages.size))
            }
            path.startsWith("/upload/") && exchange.requestMethod == "PUT" -> {
                uploads[path.removePrefix("/upload/")] = raw
                Reply(200, json("file" to path.removePrefix("/upload/"), "size" to raw.size))
            }
            path.startsWith("/api/custom/") -> Reply(200, json(
                "api" to path.removePrefix("/api/custom/"),
                "query" to JsonObject().apply { query.forEach { (k, v) -> addProperty(k, v) } },
                "body" to body
            ))
            path.startsWith("/assets/") -> {
                val file = File(assetDir, path.removePrefix("/assets/"))
                if (file.isFile) Reply(200, file.readBytes()) else message(404, "No such asset")
            }
            else -> message(404, "No such call")
        }
    }

    private fun sdk(call: String, query: Map<String, String>, body: JsonObject): Reply {
        if (call == "init") {
            body.str("session_id")?.let { sessions[it] = body }
            return Reply(200, json("c_ver" to (data.int("c_ver") ?: 1)))
        }
        if (call == "fetch") return Reply(200, fetch())
        if (call == "identify") return Reply(200, identify(body))
        val user = users[body.str("uid") ?: query["uid"]] ?: return message(404, "Unknown user")
        // A user listed in "blocked_users" {ext_id: hours} is refused and told to stay away that long.
        data.obj("blocked_users")?.int(user.extId)?.let {
            return Reply(403, json("message" to "Blocked", "blocked" to true, "blockHrs" to it))
        }
        return when (call) {
            "track" -> Reply(200, track(user, body))
            "submit" -> submit(user, body)
            "leads" -> {
                val referees = body.objs("referees")
                referees.forEach { leads.add(user.uid to it) }
                Reply(200, json("added" to referees.size, "leads" to leads.count { it.first == user.uid }))
            }
            "user" -> Reply(200, userJson(user))
            "referral/code" -> {
                if (user.refCode == null) user.refCode = "REF" + user.uid.uppercase()
                Reply(200, json("ref_code" to user.refCode))
            }
            "referral/apply" -> applyReferral(user, body)
            "coins" -> Reply(200, json("coins_qty" to coinsJson(user)))
            "streak/repair" -> {
                val task = tasks[body.str("task_id")] ?: return message(404, "Unknown task")
                streaks["${user.uid}/${body.str("task_id")}"]?.let { it.count += it.lost; it.lost = 0 }
                Reply(200, status(user, task))
            }
            "reward/reveal" -> {
                val reward = rewards.firstOrNull { it.uid == user.uid && it.json.str("rid") == body.str("rid") }
                    ?: return message(404, "Unknown reward")
                reward.json.addProperty("revealed", true)
                Reply(200, reward.json)
            }
            else -> message(404, "No such call")
        }
    }

    private fun fetch() = json(
        "tasks" to JsonArray().apply { tasks.values.forEach { add(it) } },
        "assetUrl" to (data.str("assetUrl") ?: "${base}assets/"),
        "assets" to (data.obj("assets") ?: JsonObject()),
        "rwd_temps" to (data.obj("rwd_temps") ?: JsonObject()),
        "rewards_assets" to (data.obj("rewards_assets") ?: JsonObject()),
        "fonts" to (data.obj("fonts") ?: JsonObject()),
        "apis" to (data.obj("apis") ?: JsonObject()).deepCopy().apply {
            entrySet().forEach { (_, api) -> api.asJsonObject.str("url")?.takeIf { it.startsWith("/") }?.let { api.asJsonObject.addProperty("url", base + it.drop(1)) } }
        },
        "sa" to (data.obj("sa") ?: JsonObject()),
        "ref_enabled" to (data.get("ref_enabled")?.asBoolean ?: false),
        "blacklisted_events" to (data.get("blacklisted_events") ?: JsonArray())
    )

    /**
     * Finds the user by uid, else by ext_id, else makes one, then takes the sent fields and props.
     */
    private fun identify(body: JsonObject): JsonObject {
        val extId = body.str("ext_id") ?: throw IllegalArgumentException("No ext_id")
        val user = users[body.str("uid")] ?: users.values.firstOrNull { it.extId == extId }
            ?: User("u${users.size + 1}", extId).also { users[it.uid] = it }
        user.extId = extId
        body.str("name")?.let { user.name = it }
        body.str("email")?.let { user.email = it }
        body.str("phone")?.let { user.phone = it }
        for (group in listOf("props_int", "props_text", "props_bool", "props_float")) {
            body.obj(group)?.entrySet()?.forEach { user.props.add(it.key, it.value) }
        }
        return json("uid" to user.uid, "ext_id" to user.extId)
    }

    /**
     * Every task whose "event" is the tracked name, with its status; a task past its "limit" of
     * triggers per user comes back with triggered false. Rewards without a "root" are granted when
     * their task triggers.
     */
    private fun track(user: User, body: JsonObject): JsonObject {
        events.add(body)
        val out = JsonArray()
        val granted = JsonArray()
        for (task in tasks.values.filter { it.str("event") == body.str("name") }) {
            val key = "${user.uid}/${task.str("id")}"
            triggers[key] = (triggers[key] ?: 0) + 1
            val streak = streaks.getOrPut(key) { Streak() }
            val today = LocalDate.now()
            if (streak.last != today) {
                if (streak.last == today.minusDays(1)) streak.count++ else {
                    streak.lost = streak.count
                    streak.count = 1
                }
                streak.last = today
            }
            val status = status(user, task)
            out.add(status)
            if (status.get("triggered").asBoolean) task.objs("rewards").filter { it.str("root") == null }.forEach { grant(user, task, it)?.let(granted::add) }
        }
        return json("c_ver" to (data.int("c_ver") ?: 1), "tasks" to out, "rewards" to granted)
    }

    /**
     * The task's state for the user; triggered turns false past the task's "limit" of triggers.
     */
    private fun status(user: User, task: JsonObject): JsonObject {
        val key = "${user.uid}/${task.str("id")}"
        return json(
            "id" to task.str("id"),
            "responses" to (responses[key] ?: JsonArray()),
            "triggered" to ((triggers[key] ?: 0) <= (task.int("limit") ?: Int.MAX_VALUE)),
            "bucket" to Math.floorMod(key.hashCode(), 100),
            "streak" to (streaks[key]?.count ?: 0),
            "streak_lost" to (streaks[key]?.lost ?: 0),
            // The state of each of the task's sub tasks by id (KinesysUi reads it); the data has none.
            "subTasks" to JsonObject()
        )
    }

    /**
     * Keeps the responses and answers with the task's status; each answered root (not
     * OPENED/DISMISSED) looks up the task's next[root] by answer, widget_id, action, then "*" for
     * next_root. Rewards with that "root" are granted; a SPINNED answer picks a section by weight.
     */
    private fun submit(user: User, body: JsonObject): Reply {
        val task = tasks[body.str("task_id")] ?: return message(404, "Unknown task")
        val kept = responses.getOrPut("${user.uid}/${task.str("id")}") { JsonArray() }
        val granted = JsonArray()
        var nextRoot: String? = null
        var section: Int? = null
        for (response in body.objs("responses")) {
            kept.add(response)
            val action = response.str("action")
            if (action == "OPENED" || action == "DISMISSED") continue
            val root = response.str("root_id")
            val answers = response.get("answers")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull {
                if (it.isJsonPrimitive) it.asString else it.asJsonObject.let { a -> a.str("value") ?: a.str("id") }
            } ?: emptyList()
            val next = root?.let { task.obj("next")?.obj(it) }
            (answers + listOfNotNull(response.str("widget_id"), action, "*")).firstNotNullOfOrNull { next?.str(it) }
                ?.let { nextRoot = it }
            task.objs("rewards").filter { it.str("root") != null && it.str("root") == root }.forEach { grant(user, task, it)?.let(granted::add) }
            val sections = task.objs("sections")
            if (action == "SPINNED" && sections.isNotEmpty()) {
                val spin = (spins[user.uid] ?: 0) + 1
                spins[user.uid] = spin
                var pick = Random("${user.uid}/$spin".hashCode()).nextInt(sections.sumOf { it.int("weight") ?: 1 })
                val index = sections.indexOfFirst { pick -= it.int("weight") ?: 1; pick < 0 }
                section = index
                sections[index].obj("reward")?.let { grant(user, task, it)?.let(granted::add) }
            }
        }
        return Reply(200, status(user, task).apply {
            nextRoot?.let { addProperty("next_root", it) }
            section?.let { addProperty("section_idx", it) }
            add("rewards", granted)
        })
    }

    /**
     * A reward is granted once per user and rid; its coins go to its counter (default "coins").
     */
    private fun grant(user: User, task: JsonObject, spec: JsonObject): JsonObject? {
        if (rewards.any { it.uid == user.uid && it.json.str("rid") == spec.str("rid") }) return null
        val reward = spec.deepCopy().apply {
            addProperty("task_id", task.str("id"))
            addProperty("revealed", false)
        }
        rewards.add(Reward(user.uid, reward))
        spec.int("coins")?.let { user.coins.merge(spec.str("counter") ?: "coins", it, Int::plus) }
        return reward
    }

    /**
     * The referrer is the owner of the sent ref_code, else the user who added a lead with this
     * user's ext_id, email or phone; the data file's "referral" {coins, counter} goes to the
     * referrer once.
     */
    private fun applyReferral(user: User, body: JsonObject): Reply {
        val referrer = users[user.refBy]
            ?: body.str("ref_code")?.let { code -> users.values.firstOrNull { it.refCode == code } }
            ?: leads.firstOrNull { (_, lead) ->
                lead.str("ext_id") == user.extId || (user.email != null && lead.str("email") == user.email) ||
                    (user.phone != null && lead.str("phone") == user.phone)
            }?.let { users[it.first] }
        if (referrer == null || referrer == user) return message(404, "No referrer found")
        if (user.refBy == null) {
            user.refBy = referrer.uid
            data.obj("referral")?.let { r -> r.int("coins")?.let { referrer.coins.merge(r.str("counter") ?: "coins", it, Int::plus) } }
        }
        return Reply(200, json("ref_by_name" to (referrer.name ?: referrer.extId), "props_text" to json("referred_by" to referrer.extId)))
    }

    private fun coinsJson(user: User) = JsonObject().apply { user.coins.forEach { (k, v) -> addProperty(k, v) } }

    private fun userJson(user: User) = json(
        "uid" to user.uid, "client_ext_id" to user.extId, "name" to user.name, "email" to user.email,
        "phone" to user.phone, "props" to user.props, "ref_code" to user.refCode,
        "referred_by" to users[user.refBy]?.extId, "coins" to coinsJson(user),
        "sessions" to sessions.values.count { it.str("uid") == user.uid },
        "events" to events.count { it.str("uid") == user.uid }, "leads" to leads.count { it.first == user.uid }
    )
}
