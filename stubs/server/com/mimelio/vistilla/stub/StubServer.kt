// A stand-in for the app's own HTTP server, which cannot be had here. It keeps everything in memory
// and does the real work the client asks for: accounts with a session cookie, workspaces ("orgs")
// with channels ("teams") and roles, invites, collections, videos uploaded in parts, comments,
// moments, views, shares, notifications and media served with Range requests. Mail is not sent:
// what would be mailed (the six-digit codes, the links) is printed to its own standard output.
// AI transcription, summaries and chapters are a plain stand-in too: no model is called; they are
// computed from the video's own data, its time-coded comments, never a fixed text.
package com.mimelio.vistilla.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Starts the stand-in on the port given on the command line (8080 without one). */
fun main(args: Array<String>) {
    val url = StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Vistilla stand-in server listening at $url")
}

/** What a seeded account owns: its id, its first workspace and that workspace's first channel. */
data class Account(val id: String, val orgId: String, val teamId: String)

class StubServer {
    /** The build that /assets/app/version.json offers; the app counts a code above its own (98) as an update. */
    var versionCode = 98
    var versionName = "0.9.20"
    var notes = ""
    var notesAr = ""
    /** The APK served at /assets/app/vistilla.apk; none answers 404. */
    var apk: ByteArray? = null
    /** How long a cut video stays "processing" and an AI job "pending". */
    var delayMs = 1000L
    /** Each workspace's storage quota. */
    var quotaBytes = 10L shl 30

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Binds 127.0.0.1 ([port] 0 takes a free one) and gives back the base URL. */
    fun start(port: Int = 0): String {
        pool = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        return "http://127.0.0.1:${http!!.address.port}"
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
    }

    /** The last code mailed to [email] (a sign-up or password code), as printed. */
    @Synchronized fun codeFor(email: String): String? = codes[email.trim().lowercase()]

    /** A verified account with its own workspace (named [workspace], or after [name]) and channel "General". */
    @Synchronized fun addUser(email: String, password: String, name: String, workspace: String? = null): Account {
        val u = User(next("u"), name, email.trim().lowercase(), password).apply { verified = true; orgName = workspace }
        users += u
        return welcome(u)
    }

    /** A verified account (see [addUser]) that is also a member of channel [teamId] with [role]. */
    @Synchronized fun addMember(teamId: String, email: String, password: String, name: String, role: String = "member"): Account =
        addUser(email, password, name).also { join(teams.first { it.id == teamId }, it.id, role) }

    /** A ready video in [teamId] uploaded by [email], holding [bytes]. */
    @Synchronized fun addVideo(
        teamId: String, email: String, title: String,
        bytes: ByteArray = ByteArray(1024) { it.toByte() }, durationMs: Long = 10_000, contentType: String = "video/mp4",
    ): String {
        val v = Vid(next("v"), teamId, userBy(email)!!.id, title, contentType, bytes.size.toLong(), live = true, replyTo = null)
        v.data = bytes; v.durationMs = durationMs
        videos += v
        return v.id
    }

    // ---------- the stored state ----------

    private class Fail(val status: Int, message: String) : Exception(message)
    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)
    private class Blob(val type: String, val bytes: ByteArray, val v: Int)
    private class User(val id: String, var name: String, val email: String, var password: String) {
        var verified = false
        var orgName: String? = null
        var avatar: Blob? = null
        val hue = (email.hashCode() and 0x7fffffff) % 360
    }
    private class Org(val id: String, var name: String) {
        var accent: String? = null
        val roles = linkedMapOf<String, String>()
        val ai = mutableMapOf<String, Provider>()
    }
    private class Provider(val vendor: String, val model: String, val baseUrl: String?, val key: String?) {
        var lastOkAt: Long? = null
        var lastError: String? = null
    }
    private class Team(val id: String, val orgId: String, var name: String) {
        val members = linkedMapOf<String, Pair<String, Long>>() // user id to role and joined time
    }
    private class Invite(val id: String, val teamId: String, val email: String, val role: String, val token: String) {
        var open = true
    }
    private class Coll(val id: String, val teamId: String, var name: String, val by: String) {
        var image: Blob? = null
    }
    private class Seg(val start: Long, val end: Long, val text: String)
    private class Vid(
        val id: String, var teamId: String, val uploader: String, var title: String,
        val type: String, var size: Long, val live: Boolean, val replyTo: String?,
    ) {
        val createdAt = now()
        var collectionId: String? = null
        val parts = sortedMapOf<Int, ByteArray>()
        var data: ByteArray? = null
        var durationMs = 0L
        var width = 0
        var height = 0
        var visibility = "team"
        var readyAt = 0L
        var ctas: JsonArray? = null
        var thumb: Blob? = null
        val views = linkedMapOf<String, View>()
        val moments = linkedMapOf<String, Pair<String, Long>>() // user id to emoji and time
        var transcriptAt: Long? = null
        var segments = listOf<Seg>()
        val chapters = mutableListOf<Triple<String, Long, String>>() // id, time, title
        var summaryAt: Long? = null
        var summary: JsonObject? = null
        val status get() = when { data == null -> "uploading"; now() < readyAt -> "processing"; else -> "ready" }
        val stored get() = data?.size?.toLong() ?: parts.values.sumOf { it.size.toLong() }
    }
    private class View(val user: String, var watchedMs: Long, var completed: Boolean, val at: Long = now())
    private class Comment(
        val id: String, val videoId: String, val parentId: String?, val author: String,
        val body: String, var timecode: Long?, val images: List<String>,
    ) {
        val createdAt = now()
        var pinned = false
        var resolvedAt: Long? = null
        var replyVideo: String? = null
        val reactions = linkedMapOf<String, MutableSet<String>>()
    }
    private class Share(val id: String, val videoId: String, val url: String, val allowDownload: Boolean, val recipient: String?) {
        var revokedAt: Long? = null
    }
    private class Notice(
        val id: String, val user: String, val kind: String, val text: String, val actor: String,
        val videoId: String, val commentId: String, val timecode: Long?,
    ) {
        var read = false
        val at = now()
    }

    private var seq = 0
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, String>()
    private val orgs = mutableListOf<Org>()
    private val teams = mutableListOf<Team>()
    private val invites = mutableListOf<Invite>()
    private val colls = mutableListOf<Coll>()
    private val videos = mutableListOf<Vid>()
    private val comments = mutableListOf<Comment>()
    private val images = mutableMapOf<String, Blob>()
    private val shares = mutableListOf<Share>()
    private val notices = mutableListOf<Notice>()

    private fun next(prefix: String) = "$prefix${++seq}"
    private fun blob(type: String?, bytes: ByteArray) = Blob(type ?: "application/octet-stream", bytes, ++seq)
    private fun userBy(email: String) = users.firstOrNull { it.email == email.trim().lowercase() }

    // ---------- JSON ----------

    private fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })
    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray(v.map(::el))
        else -> error("not JSON: $v")
    }

    private fun avatar(u: User) = u.avatar?.let { "/media/avatars/${u.id}?v=${it.v}" }
    private fun person(u: User) = obj("id" to u.id, "name" to u.name, "avatar_hue" to u.hue, "avatar_url" to avatar(u))
    private fun userJson(u: User) = obj("id" to u.id, "name" to u.name, "email" to u.email, "avatar_hue" to u.hue, "avatar_url" to avatar(u))
    private fun user(id: String) = users.first { it.id == id }

    private fun videoJson(v: Vid, match: JsonObject? = null) = obj(
        "id" to v.id, "team_id" to v.teamId, "collection_id" to v.collectionId, "uploader" to person(user(v.uploader)),
        "title" to v.title, "size_bytes" to v.size, "uploaded_bytes" to v.stored, "content_type" to v.type,
        "duration_ms" to v.durationMs, "width" to v.width, "height" to v.height, "visibility" to v.visibility,
        "status" to v.status, "created_at" to v.createdAt, "comment_count" to comments.count { it.videoId == v.id },
        "view_count" to v.views.size, "media_url" to (if (v.data != null) "/media/videos/${v.id}" else ""),
        "thumbnail_url" to v.thumb?.let { "/media/thumbs/${v.id}?v=${it.v}" }, "ctas" to v.ctas, "match" to match,
    )

    // ---------- access ----------

    private fun orgRole(o: Org, uid: String) = o.roles[uid]
    private fun Team.role(uid: String) = members[uid]?.first
    private fun Team.admin(uid: String) =
        role(uid) in ADMINS || orgs.firstOrNull { it.id == orgId }?.let { orgRole(it, uid) } in ADMINS

    private fun org(id: String, uid: String, admin: Boolean = false): Org {
        val o = orgs.firstOrNull { it.id == id && orgRole(it, uid) != null } ?: fail(404, "No such workspace.")
        if (admin && orgRole(o, uid) !in ADMINS) fail(403, "Only the workspace's owner or admins can do that.")
        return o
    }

    private fun team(id: String?, uid: String, write: Boolean = false, admin: Boolean = false): Team {
        val t = teams.firstOrNull { it.id == id && it.role(uid) != null } ?: fail(404, "No such channel.")
        if (write && t.role(uid) == "viewer") fail(403, "Viewers cannot add to this channel.")
        if (admin && !t.admin(uid)) fail(403, "Only the channel's owner or admins can do that.")
        return t
    }

    private fun vid(id: String, uid: String, edit: Boolean = false): Vid {
        val v = videos.firstOrNull { it.id == id && teams.any { t -> t.id == it.teamId && t.role(uid) != null } }
            ?: fail(404, "No such video.")
        if (edit && !canEdit(v, uid)) fail(403, "Only the video's owner can do that.")
        return v
    }

    private fun canEdit(v: Vid, uid: String) = v.uploader == uid || teams.first { it.id == v.teamId }.admin(uid)

    private fun comment(id: String, uid: String): Pair<Comment, Vid> {
        val c = comments.firstOrNull { it.id == id } ?: fail(404, "No such comment.")
        return c to vid(c.videoId, uid)
    }

    private fun coll(id: String?, uid: String): Coll {
        val c = colls.firstOrNull { it.id == id } ?: fail(404, "No such collection.")
        team(c.teamId, uid)
        return c
    }

    // ---------- accounts and workspaces ----------

    private fun mail(email: String, text: String) = println("[stub mail to $email] $text")

    private fun sendCode(u: User, what: String) {
        val code = (100000..999999).random().toString()
        codes[u.email] = code
        mail(u.email, "Your Vistilla $what code is $code")
    }

    private fun nameProblem(name: String): String? = when {
        name.isBlank() -> "Enter a name."
        name.any { it.isWhitespace() } -> "Use one word, without spaces."
        name.length > 40 -> "Use at most 40 characters."
        orgs.any { it.name.equals(name, ignoreCase = true) } -> "This name is taken."
        else -> null
    }

    /** A new workspace owned by [uid], with its first channel "General"; gives back that channel. */
    private fun newOrg(name: String, uid: String): Team {
        val o = Org(next("o"), name).also { it.roles[uid] = "owner"; orgs += it }
        return Team(next("t"), o.id, "General").also { it.members[uid] = "owner" to now(); teams += it }
    }

    /** After the first sign-in: the account's own workspace, and the channels it was invited to. */
    private fun welcome(u: User): Account {
        val base = u.orgName?.trim()?.ifBlank { null } ?: u.name.filter { it.isLetterOrDigit() }.ifBlank { "Team" }
        var name = base
        var n = 1
        while (nameProblem(name) != null) name = base + ++n
        val team = newOrg(name, u.id)
        u.orgName = null
        acceptInvites(u)
        return Account(u.id, team.orgId, team.id)
    }

    private fun acceptInvites(u: User) = invites.filter { it.open && it.email == u.email }.forEach { i ->
        i.open = false
        teams.firstOrNull { it.id == i.teamId }?.let { join(it, u.id, i.role) }
    }

    private fun join(t: Team, uid: String, role: String) {
        t.members.putIfAbsent(uid, role to now())
        orgs.first { it.id == t.orgId }.roles.putIfAbsent(uid, "member")
    }

    private fun signIn(x: HttpExchange, u: User): JsonObject {
        val sid = UUID.randomUUID().toString()
        sessions[sid] = u.id
        x.responseHeaders.add("Set-Cookie", "$COOKIE=$sid; Path=/; Max-Age=31536000; HttpOnly")
        return obj("user" to userJson(u))
    }

    private fun meJson(uid: String) = obj(
        "user" to userJson(user(uid)),
        "orgs" to orgs.filter { orgRole(it, uid) != null }.map { o ->
            obj(
                "id" to o.id, "name" to o.name, "role" to orgRole(o, uid), "accent" to o.accent,
                "teams" to teams.filter { it.orgId == o.id && it.role(uid) != null }
                    .map { obj("id" to it.id, "name" to it.name, "role" to it.role(uid)) },
            )
        },
        "unread" to notices.count { it.user == uid && !it.read },
    )

    private fun dropVideo(v: Vid) {
        videos -= v
        comments.removeAll { it.videoId == v.id }
        notices.removeAll { it.videoId == v.id }
        shares.removeAll { it.videoId == v.id }
    }

    private fun dropTeam(t: Team) {
        teams -= t
        videos.filter { it.teamId == t.id }.forEach(::dropVideo)
        colls.removeAll { it.teamId == t.id }
        invites.removeAll { it.teamId == t.id }
    }

    private fun aiJson(o: Org) = obj(
        "vendors" to vendors,
        "summary" to o.ai["summary"]?.let(::providerJson),
        "transcription" to o.ai["transcription"]?.let(::providerJson),
    )

    private fun providerJson(p: Provider) = obj(
        "vendor" to p.vendor, "model" to p.model, "base_url" to p.baseUrl, "key_hint" to p.key?.let { "…" + it.takeLast(4) },
        "last_error" to p.lastError, "last_ok_at" to p.lastOkAt,
    )

    private fun videosOf(o: Org) = videos.filter { v -> teams.any { it.id == v.teamId && it.orgId == o.id } }

    private fun storage(o: Org, uid: String) = obj(
        "workspace_bytes" to videosOf(o).sumOf { it.stored }, "workspace_videos" to videosOf(o).size,
        "total_bytes" to orgs.filter { orgRole(it, uid) != null }.sumOf { org -> videosOf(org).sumOf { it.stored } },
        "quota_bytes" to quotaBytes,
    )

    // ---------- comments, notices and the AI stand-in ----------

    private fun commentJson(c: Comment, uid: String) = obj(
        "id" to c.id, "parent_id" to c.parentId, "body" to c.body, "timecode_ms" to c.timecode, "pinned" to c.pinned,
        "created_at" to c.createdAt, "resolved_at" to c.resolvedAt, "author" to person(user(c.author)), "images" to c.images,
        "reactions" to c.reactions.map { (e, who) -> obj("emoji" to e, "count" to who.size, "mine" to (uid in who)) },
        "video_reply" to c.replyVideo?.let { id -> videos.firstOrNull { it.id == id && it.data != null } }?.let {
            obj("id" to it.id, "duration_ms" to it.durationMs, "media_url" to "/media/videos/${it.id}", "thumbnail_url" to it.thumb?.let { t -> "/media/thumbs/${it.id}?v=${t.v}" })
        },
    )

    /** Tells the video's owner, and for a reply the parent's author, when someone else writes. */
    private fun notify(c: Comment, v: Vid) {
        val actor = user(c.author)
        val parent = comments.firstOrNull { it.id == c.parentId }
        val said = if (parent == null) "commented" else "replied"
        (listOf(v.uploader) + listOfNotNull(parent?.author)).distinct().filter { it != c.author }.forEach { to ->
            notices += Notice(next("n"), to, if (parent == null) "comment" else "reply", "${actor.name} $said: “${c.body}”", actor.id, v.id, c.id, c.timecode ?: parent?.timecode)
        }
    }

    private fun noticeJson(n: Notice) = obj(
        "id" to n.id, "kind" to n.kind, "text" to n.text, "actor" to person(user(n.actor)), "video_id" to n.videoId,
        "video_title" to videos.firstOrNull { it.id == n.videoId }?.title, "comment_id" to n.commentId,
        "timecode_ms" to n.timecode, "read" to n.read, "created_at" to n.at,
    )

    /** The stand-in's "speech": the video's time-coded comments in time order, each lasting until the next. */
    private fun hear(v: Vid): List<Seg> {
        val timed = comments.filter { it.videoId == v.id && it.timecode != null }.sortedBy { it.timecode }
        return timed.mapIndexed { i, c ->
            val start = c.timecode!!
            val end = timed.getOrNull(i + 1)?.timecode ?: (start + 5000).let { if (v.durationMs > start) minOf(it, v.durationMs) else it }
            Seg(start, end, c.body)
        }
    }

    private fun aiStatus(at: Long?) = when { at == null -> "absent"; now() < at + delayMs -> "pending"; else -> "ready" }

    private fun transcriptJson(v: Vid, lang: String?): JsonObject {
        val status = aiStatus(v.transcriptAt)
        if (status == "ready" && v.segments.isEmpty())
            return obj("status" to "failed", "error" to "Nothing to transcribe: the stand-in hears a video's time-coded comments, and this one has none.")
        return obj(
            "status" to status, "available" to (status == "ready"), *langJson(lang),
            "segments" to if (status == "ready") v.segments.map { obj("start_ms" to it.start, "end_ms" to it.end, "text" to it.text) } else null,
        )
    }

    /** What the stand-in hears is English, and it translates nothing: asked for another language, it says so. */
    private fun langJson(lang: String?) = arrayOf<Pair<String, Any?>>(
        "lang" to lang, "source_lang" to "en",
        "translation" to lang?.takeIf { it != "en" }?.let { "Shown as spoken, in English: this server does not translate to $it." },
    )

    /** Written when asked, from what the stand-in heard and the open comments. */
    private fun summarise(v: Vid): JsonObject? {
        val said = hear(v)
        val open = comments.filter { it.videoId == v.id && it.parentId == null && it.resolvedAt == null }
        if (said.isEmpty() && open.isEmpty()) return null
        val people = comments.filter { it.videoId == v.id }.map { it.author }.distinct().size
        val point = { text: String, at: Long? -> obj("text" to text, "timecode_ms" to at) }
        return obj(
            "headline" to v.title,
            "body_md" to "${said.size} time-coded remarks and ${open.size} open comments from $people people.\n\n" +
                said.take(5).joinToString("\n") { "- ${it.text}" },
            "highlights" to said.take(5).map { point(it.text, it.start) },
            "actions" to open.map { point(it.body, it.timecode) },
            "topics" to said.map { obj("title" to titleOf(it.text), "about" to it.text, "timecode_ms" to it.start) },
        )
    }

    private fun titleOf(text: String) = text.split(Regex("\\s+")).take(5).joinToString(" ")

    // ---------- the routes ----------

    private class Call(val x: HttpExchange, val body: ByteArray, val sid: String?, val uid: String?) {
        val query: Map<String, String> = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        val json: JsonObject by lazy {
            if (body.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrElse { throw Fail(400, "The request is not JSON.") }
        }
        val me: String get() = uid ?: throw Fail(401, "Please sign in.")
        fun str(k: String) = (json[k] as? JsonPrimitive)?.contentOrNull
        fun long(k: String) = (json[k] as? JsonPrimitive)?.longOrNull
        fun need(k: String) = str(k)?.trim()?.ifEmpty { null } ?: throw Fail(400, "Missing $k.")
        fun bool(k: String) = (json[k] as? JsonPrimitive)?.booleanOrNull
        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    }

    /** A media answer: served whole or by its Range. */
    private class Media(val blob: Blob, val download: String? = null)

    private val routes = mutableListOf<Triple<String, List<String>, Call.(List<String>) -> Any?>>()
    private fun on(route: String, f: Call.(List<String>) -> Any?) {
        routes += Triple(route.substringBefore(' '), route.substringAfter(' ').trim('/').split('/'), f)
    }

    private fun handle(x: HttpExchange) {
        try {
            val body = x.requestBody.readBytes()
            val out = try {
                synchronized(this) { route(x, body) }
            } catch (f: Fail) {
                return send(x, f.status, obj("error" to f.message))
            } catch (e: Exception) {
                e.printStackTrace()
                return send(x, 500, obj("error" to "The server failed: ${e.message}"))
            }
            if (out is Media) media(x, out) else send(x, 200, out as? JsonElement ?: JsonObject(emptyMap()))
        } catch (_: IOException) {
            // The client went away before the answer was written: a player that seeks does.
        } finally {
            x.close()
        }
    }

    private fun route(x: HttpExchange, body: ByteArray): Any? {
        val path = x.requestURI.path.trim('/').split('/')
        val method = if (x.requestMethod == "HEAD") "GET" else x.requestMethod
        val sid = x.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        val call = Call(x, body, sid, sessions[sid])
        for ((m, pattern, f) in routes) {
            if (m != method || pattern.size != path.size) continue
            val args = mutableListOf<String>()
            if (pattern.indices.all { i -> (pattern[i] == "*").also { if (it) args += path[i] } || pattern[i] == path[i] })
                return call.f(args)
        }
        fail(404, "Not found.")
    }

    private fun send(x: HttpExchange, status: Int, json: JsonElement) {
        val bytes = json.toString().toByteArray()
        x.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    private fun media(x: HttpExchange, m: Media) {
        val all = m.blob.bytes
        val h = x.responseHeaders
        h["Content-Type"] = m.blob.type
        h["Accept-Ranges"] = "bytes"
        m.download?.let { h["Content-Disposition"] = "attachment; filename=\"$it\"" }
        var from = 0L
        var to = all.size - 1L
        var status = 200
        Regex("bytes=(\\d*)-(\\d*)").matchEntire(x.requestHeaders.getFirst("Range").orEmpty())?.destructured?.let { (a, b) ->
            if (a.isEmpty()) from = maxOf(0L, all.size - (b.toLongOrNull() ?: 0L))
            else { from = a.toLong(); b.toLongOrNull()?.let { to = minOf(to, it) } }
            if (from > to) {
                h["Content-Range"] = "bytes */${all.size}"
                x.sendResponseHeaders(416, -1)
                return
            }
            status = 206
            h["Content-Range"] = "bytes $from-$to/${all.size}"
        }
        val length = to - from + 1
        if (x.requestMethod == "HEAD" || length == 0L) {
            h["Content-Length"] = length.toString()
            x.sendResponseHeaders(status, -1)
        } else {
            x.sendResponseHeaders(status, length)
            x.responseBody.write(all, from.toInt(), length.toInt())
        }
    }

    private fun favicon(host: String): ByteArray {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((host.hashCode() and 0xffff) / 65535f, 0.55f, 0.85f)
        g.fillRect(0, 0, 32, 32)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    init {
        // ---------- accounts ----------
        on("POST /api/auth/register") {
            val email = need("email").lowercase()
            if ('@' !in email) fail(400, "Enter a valid email address.")
            val password = str("password").orEmpty()
            if (password.length < 6) fail(400, "Use a password of at least 6 characters.")
            val org = str("org_name")?.trim()?.ifEmpty { null }
            org?.let { nameProblem(it)?.let { p -> fail(400, p) } }
            userBy(email)?.let { if (it.verified) fail(409, "This email already has an account. Sign in instead.") else users -= it }
            val u = User(next("u"), str("name")?.trim()?.ifEmpty { null } ?: email.substringBefore('@'), email, password)
            u.orgName = org
            users += u
            sendCode(u, "sign-up")
            obj("verify" to true, "email" to email)
        }
        on("POST /api/auth/register/verify") {
            val u = userBy(need("email"))?.takeIf { !it.verified } ?: fail(400, "There is no sign-up waiting for this email.")
            if (str("code")?.trim() != codes[u.email]) fail(400, "That code is not right.")
            codes.remove(u.email)
            u.verified = true
            welcome(u)
            signIn(x, u)
        }
        on("POST /api/auth/login") {
            val u = userBy(need("email"))?.takeIf { it.password == str("password") } ?: fail(401, "Wrong email or password.")
            if (!u.verified) fail(403, "Enter the code we sent to ${u.email} first.")
            acceptInvites(u)
            signIn(x, u)
        }
        on("POST /api/auth/forgot") { userBy(need("email"))?.let { sendCode(it, "password reset") }; null }
        on("POST /api/auth/logout") {
            sessions.remove(sid)
            x.responseHeaders.add("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0")
            null
        }
        on("GET /api/me") { meJson(me) }
        on("PATCH /api/me") { user(me).name = need("name"); meJson(me) }
        on("PUT /api/me/avatar") { user(me).avatar = blob(x.requestHeaders.getFirst("Content-Type"), body); null }
        on("DELETE /api/me/avatar") { user(me).avatar = null; null }

        // ---------- workspaces and channels ----------
        on("GET /api/team-name") { val p = nameProblem(query["name"].orEmpty().trim()); me; obj("available" to (p == null), "reason" to p) }
        on("POST /api/orgs") {
            val name = need("name")
            nameProblem(name)?.let { fail(400, it) }
            obj("team_id" to newOrg(name, me).id)
        }
        on("GET /api/orgs/*") { (o) -> aiJson(org(o, me)) }
        on("GET /api/orgs/*/ai") { (o) -> aiJson(org(o, me)) }
        on("PATCH /api/orgs/*") { (o) -> org(o, me, admin = true).accent = str("accent"); null }
        on("DELETE /api/orgs/*") { (o) ->
            val org = org(o, me)
            if (orgRole(org, me) != "owner") fail(403, "Only the workspace's owner can delete it.")
            teams.filter { it.orgId == o }.forEach(::dropTeam)
            orgs -= org
            null
        }
        on("POST /api/orgs/*/teams") { (o) ->
            val org = org(o, me, admin = true)
            val t = Team(next("t"), org.id, need("name")).also { it.members[me] = "owner" to now(); teams += it }
            obj("team" to obj("id" to t.id, "name" to t.name, "role" to "owner"))
        }
        on("GET /api/orgs/*/storage") { (o) -> storage(org(o, me), me) }
        on("PUT /api/orgs/*/ai/*") { (o, job) ->
            val org = org(o, me, admin = true)
            if (job !in setOf("summary", "transcription")) fail(404, "Not found.")
            val vendor = need("vendor")
            if (vendors.none { it["id"] == JsonPrimitive(vendor) }) fail(400, "Unknown vendor $vendor.")
            // Saving checks the provider as the test does (the app says "Saved, and tested.").
            org.ai[job] = Provider(vendor, str("model").orEmpty(), str("base_url"), str("api_key") ?: org.ai[job]?.takeIf { it.vendor == vendor }?.key)
                .apply { if (key == null) lastError = "No API key is saved." else lastOkAt = now() }
            null
        }
        on("DELETE /api/orgs/*/ai/*") { (o, job) -> org(o, me, admin = true).ai.remove(job); null }
        on("POST /api/orgs/*/ai/summary/test") { (o) ->
            val p = org(o, me, admin = true).ai["summary"] ?: return@on obj("ok" to false, "error" to "No summary provider is set up.")
            // The stand-in calls no vendor: a saved key is as far as it can check.
            if (p.key == null) p.lastError = "No API key is saved." else { p.lastError = null; p.lastOkAt = now() }
            obj("ok" to (p.lastError == null), "error" to p.lastError)
        }
        on("PATCH /api/teams/*") { (t) -> team(t, me, admin = true).name = need("name"); null }
        on("DELETE /api/teams/*") { (t) -> dropTeam(team(t, me, admin = true)); null }
        on("GET /api/teams/*/members") { (t) ->
            obj("members" to team(t, me).members.map { (id, m) ->
                val u = user(id)
                obj("id" to id, "name" to u.name, "email" to u.email, "role" to m.first, "avatar_hue" to u.hue,
                    "avatar_url" to avatar(u), "joined_at" to m.second)
            })
        }
        on("DELETE /api/teams/*/members/*") { (t, who) ->
            val team = team(t, me, admin = who != me)
            val role = team.role(who) ?: fail(404, "Not a member of this channel.")
            if (role == "owner" && team.members.values.count { it.first == "owner" } == 1) fail(400, "A channel needs an owner.")
            team.members.remove(who)
            null
        }
        on("GET /api/teams/*/invites") { (t) ->
            team(t, me)
            obj("invites" to invites.filter { it.teamId == t && it.open }.map { inviteJson(it, base(x)) })
        }
        on("POST /api/teams/*/invites") { (t) ->
            val team = team(t, me, admin = true)
            val email = need("email").lowercase()
            if ('@' !in email) fail(400, "Enter a valid email address.")
            if (team.members.keys.any { user(it).email == email }) fail(409, "$email is already in this channel.")
            val i = Invite(next("i"), t, email, str("role") ?: "member", UUID.randomUUID().toString())
            invites += i
            mail(email, "${user(me).name} invites you to ${team.name}: ${base(x)}/join/${i.token}")
            obj("invite" to inviteJson(i, base(x)), "emailed" to false, "email_configured" to false)
        }
        on("POST /api/invites/*/revoke") { (i) ->
            val invite = invites.firstOrNull { it.id == i } ?: fail(404, "No such invite.")
            team(invite.teamId, me, admin = true)
            invite.open = false
            null
        }
        on("GET /join/*") { (token) ->
            val i = invites.firstOrNull { it.token == token && it.open } ?: fail(404, "This invite is no longer open.")
            i.open = false
            join(teams.first { it.id == i.teamId }, me, i.role)
            obj("team_id" to i.teamId)
        }

        // ---------- collections ----------
        on("GET /api/teams/*/collections") { (t) ->
            val team = team(t, me)
            obj("collections" to colls.filter { it.teamId == t }.map { c ->
                obj("id" to c.id, "name" to c.name, "video_count" to videos.count { it.collectionId == c.id },
                    "can_manage" to (c.by == me || team.admin(me)), "image_url" to c.image?.let { "/media/collections/${c.id}?v=${it.v}" })
            })
        }
        on("POST /api/teams/*/collections") { (t) ->
            team(t, me, write = true)
            Coll(next("c"), t, need("name"), me).also { colls += it }.let { obj("id" to it.id) }
        }
        fun managed(id: String, uid: String) = coll(id, uid).also {
            if (it.by != uid && !teams.first { t -> t.id == it.teamId }.admin(uid)) fail(403, "Only whoever made the collection can change it.")
        }
        on("DELETE /api/collections/*") { (c) ->
            colls -= managed(c, me)
            videos.filter { it.collectionId == c }.forEach { it.collectionId = null }
            null
        }
        on("PUT /api/collections/*/image") { (c) -> managed(c, me).image = blob(x.requestHeaders.getFirst("Content-Type"), body); null }
        on("DELETE /api/collections/*/image") { (c) -> managed(c, me).image = null; null }

        // ---------- videos ----------
        on("GET /api/videos") {
            val team = team(query["team_id"], me)
            val q = query["q"].orEmpty().trim()
            var list = videos.filter { it.teamId == team.id && it.replyTo == null && (it.live || it.data != null) }
                .filter { query["collection_id"] == null || it.collectionId == query["collection_id"] }
                .filter { q.isEmpty() || it.title.contains(q, ignoreCase = true) }
                .filter { query["mine"] != "true" || it.uploader == me }
                .filter { query["loose"] != "true" || it.collectionId == null }
                .reversed()
            list = when (query["sort"]) {
                "old" -> list.sortedBy { it.createdAt }
                "title" -> list.sortedBy { it.title.lowercase() }
                "views" -> list.sortedByDescending { it.views.size }
                else -> list.sortedByDescending { it.createdAt }
            }
            val offset = query["offset"]?.toIntOrNull() ?: 0
            val limit = query["limit"]?.toIntOrNull() ?: 100
            obj("videos" to list.drop(offset).take(limit).map { videoJson(it) }, "role" to team.role(me))
        }
        on("GET /api/search") {
            val team = team(query["team_id"], me)
            val q = query["q"].orEmpty().trim()
            if (q.isEmpty()) fail(400, "Missing q.")
            obj("videos" to videos.filter { it.teamId == team.id && it.replyTo == null && it.data != null }.reversed().mapNotNull { v ->
                val said = v.segments.takeIf { aiStatus(v.transcriptAt) == "ready" }.orEmpty().firstOrNull { it.text.contains(q, ignoreCase = true) }
                val written = comments.firstOrNull { it.videoId == v.id && it.body.contains(q, ignoreCase = true) }
                when {
                    said != null -> videoJson(v, obj("kind" to "transcript", "text" to said.text, "timecode_ms" to said.start))
                    written != null -> videoJson(v, obj("kind" to "comment", "text" to written.body, "timecode_ms" to written.timecode))
                    else -> null
                }
            })
        }
        on("POST /api/videos") {
            val team = team(str("team_id"), me, write = true)
            val size = long("size_bytes") ?: fail(400, "Missing size_bytes.")
            val o = orgs.first { it.id == team.orgId }
            if (videosOf(o).sumOf { it.stored } + size > quotaBytes) fail(413, "This workspace is out of storage.")
            val replyTo = str("reply_to_comment_id")?.also { comment(it, me) }
            val v = Vid(next("v"), team.id, me, str("title")?.trim()?.ifEmpty { null } ?: "Untitled",
                str("content_type") ?: "video/mp4", size, bool("live") == true, replyTo)
            v.collectionId = str("collection_id")?.also { if (coll(it, me).teamId != team.id) fail(400, "That collection is in another channel.") }
            videos += v
            obj("video_id" to v.id, "part_url" to "/api/videos/${v.id}/parts/", "proxy_put_url" to "/api/videos/${v.id}/file", "content_type" to v.type)
        }
        fun uploading(id: String, uid: String) = vid(id, uid).also {
            if (it.uploader != uid) fail(403, "Only the uploader can send this video.")
            if (it.data != null) fail(409, "This video is already complete.")
        }
        on("PUT /api/videos/*/parts/*") { (v, n) ->
            val part = n.toIntOrNull()?.takeIf { it >= 1 } ?: fail(400, "Parts are numbered from 1.")
            uploading(v, me).parts[part] = body
            null
        }
        on("PUT /api/videos/*/file") { (v) -> uploading(v, me).parts.apply { clear(); put(1, body) }; null }
        on("POST /api/videos/*/complete") { (id) ->
            val v = uploading(id, me)
            v.parts.keys.forEachIndexed { i, n -> if (n != i + 1) fail(400, "Part ${i + 1} is missing.") }
            val bytes = v.parts.values.fold(ByteArrayOutputStream()) { out, p -> out.apply { write(p) } }.toByteArray()
            long("size_bytes")?.let { if (it != bytes.size.toLong()) fail(400, "Got ${bytes.size} of $it bytes: send the rest first.") }
            v.parts.clear()
            v.data = bytes
            v.size = bytes.size.toLong()
            v.durationMs = long("duration_ms") ?: 0
            v.width = long("width")?.toInt() ?: 0
            v.height = long("height")?.toInt() ?: 0
            v.replyTo?.let { c -> comments.firstOrNull { it.id == c }?.replyVideo = v.id }
            obj("video" to videoJson(v))
        }
        on("GET /api/videos/*") { (id) ->
            val v = vid(id, me)
            obj("video" to videoJson(v), "role" to teams.first { it.id == v.teamId }.role(me), "can_edit" to canEdit(v, me))
        }
        on("PATCH /api/videos/*") { (id) ->
            val v = vid(id, me, edit = true)
            str("title")?.let { v.title = it.trim().ifEmpty { fail(400, "Enter a title.") } }
            str("visibility")?.let { v.visibility = it }
            str("team_id")?.let { t ->
                team(t, me, write = true)
                if (t != v.teamId) { v.teamId = t; v.collectionId = null }
            }
            if ("collection_id" in json) v.collectionId = str("collection_id")?.also {
                if (coll(it, me).teamId != v.teamId) fail(400, "That collection is in another channel.")
            }
            json["ctas"]?.let { v.ctas = it as? JsonArray ?: fail(400, "ctas must be a list.") }
            null
        }
        on("DELETE /api/videos/*") { (id) -> dropVideo(vid(id, me, edit = true)); null }
        on("POST /api/videos/*") { (id) ->
            // A cut: the range kept, in milliseconds; the stored bytes are cut in proportion.
            val v = vid(id, me, edit = true)
            val data = v.data?.takeIf { v.status == "ready" } ?: fail(409, "The video is not ready yet.")
            val start = long("start_ms") ?: fail(400, "Missing start_ms.")
            val end = long("end_ms") ?: fail(400, "Missing end_ms.")
            if (v.durationMs <= 0) fail(400, "This video's length is unknown, so it cannot be cut.")
            if (start < 0 || end <= start || end > v.durationMs) fail(400, "Keep a range inside the video.")
            v.data = data.copyOfRange((data.size * start / v.durationMs).toInt(), (data.size * end / v.durationMs).toInt())
            v.size = v.data!!.size.toLong()
            v.durationMs = end - start
            v.readyAt = now() + delayMs
            null
        }
        on("PUT /api/videos/*/thumbnail") { (id) -> vid(id, me, edit = true).thumb = blob(x.requestHeaders.getFirst("Content-Type"), body); null }

        // ---------- comments and moments ----------
        on("GET /api/videos/*/comments") { (id) ->
            val v = vid(id, me)
            obj("comments" to comments.filter { it.videoId == id }.map { commentJson(it, me) }, "can_moderate" to canEdit(v, me))
        }
        on("POST /api/videos/*/comments") { (id) ->
            val v = vid(id, me)
            val parent = str("parent_id")?.let { p -> comments.firstOrNull { it.id == p && it.videoId == id } ?: fail(404, "No such comment.") }
            val pictures = (json["images"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.map { s ->
                if (!s.startsWith("data:")) s
                else {
                    val key = next("img")
                    images[key] = blob(s.substringAfter(':').substringBefore(';'), Base64.getDecoder().decode(s.substringAfter(',')))
                    "/media/images/$key"
                }
            }
            val text = str("body")?.trim().orEmpty()
            if (text.isEmpty() && pictures.isEmpty()) fail(400, "Write something first.")
            val c = Comment(next("m"), id, parent?.id, me, text, long("timecode_ms"), pictures)
            comments += c
            notify(c, v)
            obj("id" to c.id)
        }
        fun own(id: String, uid: String) = comment(id, uid).also { (c, v) ->
            if (c.author != uid && !canEdit(v, uid)) fail(403, "Only the author or the video's owner can do that.")
        }.first
        on("DELETE /api/comments/*") { (id) ->
            val c = own(id, me)
            comments.removeAll { it.id == c.id || it.parentId == c.id }
            null
        }
        on("PUT /api/comments/*/moment") { (id) ->
            own(id, me).apply { timecode = long("timecode_ms") ?: fail(400, "Missing timecode_ms."); pinned = true }
            null
        }
        on("DELETE /api/comments/*/moment") { (id) -> own(id, me).apply { timecode = null; pinned = false }; null }
        on("POST /api/comments/*/resolve") { (id) ->
            val (c, v) = comment(id, me)
            if (!canEdit(v, me)) fail(403, "Only the video's owner can resolve comments.")
            c.resolvedAt = if (bool("value") != false) now() else null
            null
        }
        on("POST /api/comments/*/reactions") { (id) ->
            val c = comment(id, me).first
            val who = c.reactions.getOrPut(need("emoji")) { mutableSetOf() }
            if (!who.remove(me)) who += me
            c.reactions.values.removeAll { it.isEmpty() }
            null
        }
        fun momentsOf(v: Vid, uid: String) =
            obj("emoji" to MOMENT_EMOJI, "moments" to v.moments.map { (who, m) -> obj("emoji" to m.first, "timecode_ms" to m.second, "mine" to (who == uid)) })
        on("GET /api/videos/*/moments") { (id) -> momentsOf(vid(id, me), me) }
        on("POST /api/videos/*/moments") { (id) ->
            // One moment a person: the same emoji again takes it back, another one moves it.
            val v = vid(id, me)
            val emoji = need("emoji")
            if (v.moments[me]?.first == emoji) v.moments.remove(me) else v.moments[me] = emoji to (long("timecode_ms") ?: 0)
            momentsOf(v, me)
        }

        // ---------- the AI stand-in ----------
        on("POST /api/videos/*/transcript") { (id) ->
            val v = vid(id, me)
            v.transcriptAt = now()
            v.segments = hear(v)
            v.chapters.clear()
            v.segments.forEach { v.chapters += Triple(next("ch"), it.start, titleOf(it.text)) }
            null
        }
        on("GET /api/videos/*/transcript") { (id) -> transcriptJson(vid(id, me), query["lang"]) }
        on("GET /api/videos/*/chapters") { (id) ->
            val v = vid(id, me)
            obj("chapters" to v.chapters.takeIf { aiStatus(v.transcriptAt) == "ready" }.orEmpty()
                .map { (cid, at, title) -> obj("id" to cid, "timecode_ms" to at, "title" to title) })
        }
        on("DELETE /api/chapters/*") { (cid) ->
            val v = videos.firstOrNull { v -> v.chapters.any { it.first == cid } } ?: fail(404, "No such chapter.")
            vid(v.id, me, edit = true).chapters.removeAll { it.first == cid }
            null
        }
        on("POST /api/videos/*/summary") { (id) ->
            val v = vid(id, me)
            v.summaryAt = now()
            v.summary = summarise(v)
            null
        }
        on("GET /api/videos/*/summary") { (id) ->
            val v = vid(id, me)
            val status = aiStatus(v.summaryAt)
            val s = v.summary
            when {
                status != "ready" -> obj("status" to status)
                s == null -> obj("status" to "failed", "error" to "Nothing to summarise: the stand-in summarises a video's comments, and this one has none.")
                else -> JsonObject(s + obj("status" to "ready", "available" to true, *langJson(query["lang"])))
            }
        }

        // ---------- views and insights ----------
        on("POST /api/videos/*/views") { (id) ->
            val v = vid(id, me)
            val view = v.views.getOrPut(need("session_key")) { View(me, 0, false) }
            view.watchedMs = maxOf(view.watchedMs, long("watched_ms") ?: 0)
            view.completed = view.completed || bool("completed") == true
            null
        }
        on("GET /api/videos/*/analytics") { (id) ->
            val v = vid(id, me)
            val views = v.views.values
            val said = comments.filter { it.videoId == id }
            val span = maxOf(v.durationMs, (said.mapNotNull { it.timecode }.maxOrNull() ?: 0) + 1)
            val heat = IntArray(HEAT_BUCKETS).also { h -> said.mapNotNull { it.timecode }.forEach { h[(it * HEAT_BUCKETS / span).toInt()]++ } }
            obj(
                "views" to views.size, "identified_viewers" to views.map { it.user }.distinct().size,
                "completions" to views.count { it.completed }, "avg_watched_ms" to (if (views.isEmpty()) 0 else views.sumOf { it.watchedMs } / views.size),
                "duration_ms" to v.durationMs, "comments" to said.size,
                "unresolved_comments" to said.count { it.parentId == null && it.resolvedAt == null }, "comment_heatmap" to heat.toList(),
                "recent" to views.sortedByDescending { it.at }.take(20).map { w ->
                    val u = user(w.user)
                    obj("viewer_name" to u.name, "viewer_hue" to u.hue, "viewer_avatar_url" to avatar(u),
                        "watched_ms" to w.watchedMs, "completed" to w.completed, "created_at" to w.at)
                },
            )
        }

        // ---------- sharing ----------
        fun shareJson(s: Share) = obj(
            "id" to s.id, "url" to s.url, "allow_download" to s.allowDownload, "revoked_at" to s.revokedAt, "recipient_email" to s.recipient,
        )
        fun Call.share(v: Vid, allowDownload: Boolean, recipient: String?) =
            Share(next("s"), v.id, "${base(x)}/s/${UUID.randomUUID()}", allowDownload, recipient).also { shares += it }
        on("GET /api/videos/*/shares") { (id) -> vid(id, me); obj("shares" to shares.filter { it.videoId == id }.map { shareJson(it) }) }
        on("POST /api/videos/*/shares") { (id) ->
            obj("share" to shareJson(share(vid(id, me, edit = true), bool("allow_download") == true, null)))
        }
        on("DELETE /api/shares/*") { (id) ->
            val s = shares.firstOrNull { it.id == id } ?: fail(404, "No such link.")
            vid(s.videoId, me, edit = true)
            s.revokedAt = now()
            null
        }
        on("POST /api/videos/*/invites") { (id) ->
            val v = vid(id, me, edit = true)
            val emails = (json["emails"] as? JsonArray).orEmpty().map { (it as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase().orEmpty() }
            emails.firstOrNull { '@' !in it }?.let { fail(400, "Not an email address: $it") }
            obj("invites" to emails.map { e ->
                val s = share(v, false, e)
                mail(e, "${user(me).name} shared “${v.title}” with you: ${s.url}")
                obj("email" to e, "url" to s.url)
            }, "email_configured" to false)
        }

        // ---------- notifications ----------
        on("GET /api/notifications") {
            val mine = notices.filter { it.user == me }.reversed()
            obj("unread" to mine.count { !it.read }, "notifications" to mine.take(query["limit"]?.toIntOrNull() ?: 50).map(::noticeJson))
        }
        on("POST /api/notifications/read") {
            val ids = (json["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            val video = str("video_id")
            notices.filter { it.user == me && (ids == null || it.id in ids) && (video == null || it.videoId == video) }.forEach { it.read = true }
            null
        }

        // ---------- the app's own build ----------
        on("GET /assets/app/version.json") { obj("versionCode" to versionCode, "versionName" to versionName, "notes" to notes, "notes_ar" to notesAr) }
        on("GET /assets/app/vistilla.apk") {
            Media(Blob("application/vnd.android.package-archive", apk ?: fail(404, "No build is offered."), 0), "vistilla.apk")
        }

        // ---------- media, for a signed-in person ----------
        on("GET /media/videos/*") { (id) -> vid(id, me).let { Media(Blob(it.type, it.data ?: fail(404, "Still uploading."), 0)) } }
        on("GET /media/videos/*/download") { (id) ->
            val v = vid(id, me)
            Media(Blob(v.type, v.data ?: fail(404, "Still uploading."), 0), v.title + "." + v.type.substringAfter('/'))
        }
        on("GET /media/thumbs/*") { (id) -> Media(vid(id, me).thumb ?: fail(404, "No thumbnail.")) }
        on("GET /media/avatars/*") { (id) -> me; Media(users.firstOrNull { it.id == id }?.avatar ?: fail(404, "No picture.")) }
        on("GET /media/collections/*") { (id) -> Media(coll(id, me).image ?: fail(404, "No picture.")) }
        on("GET /media/images/*") { (id) -> me; Media(images[id] ?: fail(404, "No picture.")) }
        on("GET /media/favicon/*") { (host) -> me; Media(Blob("image/png", favicon(host), 0)) }
    }

    private val vendors = listOf(
        obj("id" to "openai", "label" to "OpenAI", "keys_url" to "https://platform.openai.com/api-keys",
            "summary_models" to listOf("gpt-4o-mini", "gpt-4o"), "transcription_models" to listOf("whisper-1"), "can_transcribe" to true),
        obj("id" to "anthropic", "label" to "Anthropic", "keys_url" to "https://console.anthropic.com/settings/keys",
            "summary_models" to listOf("claude-3-5-haiku-latest")),
        obj("id" to "custom", "label" to "OpenAI-compatible endpoint"),
    )

    /** The join link is a web link for a person to open, so it carries this server's address. */
    private fun inviteJson(i: Invite, base: String) = obj("id" to i.id, "email" to i.email, "role" to i.role, "url" to "$base/join/${i.token}")

    /** This server as the request reached it, for links that leave the app. */
    private fun base(x: HttpExchange) = "http://" + (x.requestHeaders.getFirst("Host") ?: "127.0.0.1:${x.localAddress.port}")

    private companion object {
        const val COOKIE = "vistilla_session"
        const val HEAT_BUCKETS = 24
        val ADMINS = setOf("owner", "admin")
        val MOMENT_EMOJI = listOf("👍", "❤️", "😂", "😮", "🎉", "🔥")

        fun now() = System.currentTimeMillis()
    }
}
