/*
 * Wraps the app's server API. Each endpoint method builds a path and, where needed, a JSON body,
 * then passes them to raw. raw runs the request on the IO dispatcher through one shared
 * OkHttpClient and turns any non-success status into an ApiException whose message comes from
 * errorOf. get and send decode the returned text into a reified type with the lenient json
 * instance, while call throws the text away. The server address is read from shared preferences on
 * every use, so url, signedIn and the language interceptor pick up a change at once. The cookie
 * jar carries the session between requests, and cookieHeader lets media requests reuse it.
 */
package com.mimelio.vistilla.data

import android.content.Context
import com.mimelio.vistilla.BuildConfig
import com.mimelio.vistilla.ui.i18n.I18n
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's HTTP client. Session cookies keep a sign-in across requests,
 * and every endpoint is a method here.
 */
class Api(context: Context) {
    /**
     * Only the server address is kept in this preferences file here; its getter falls back to the
     * build's default and strips trailing slashes, so paths starting with "/" join without a
     * double slash.
     */
    private val prefs = context.getSharedPreferences("vistilla.settings", Context.MODE_PRIVATE)
    /**
     * One jar serves several places: it is installed on the client, checked by signedIn, read by
     * cookieHeader and emptied by logout.
     */
    val cookies = SessionCookies(context)

    /** Where the server lives. The hosted one is the default. */
    var server: String
        get() = prefs.getString("server", BuildConfig.DEFAULT_SERVER)!!.trimEnd('/')
        set(value) { prefs.edit().putString("server", value.trim().trimEnd('/')).apply() }

    /** A path the server spoke, given back as something we can show or send. */
    fun url(path: String): String =
        if (path.startsWith("http")) path else "$server$path"

    /** Whether we are currently signed in. */
    val signedIn: Boolean
        get() = cookies.hasSession(server.substringAfter("://").substringBefore("/"))

    /**
     * With explicitNulls off, null properties are left out when encoding, and a missing field for
     * a nullable property with no default decodes as null instead of failing.
     */
    val json = Json {
        ignoreUnknownKeys = true   // a newer server may add fields; old app keeps working
        explicitNulls = false
        coerceInputValues = true   // an unknown value gets the field's default, not a crash
    }

    /**
     * Interceptors run in the order they are added, so the retry interceptor receives the request
     * after the language header has already been set.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        // requests to our own server carry the app language
        .addInterceptor {
            val request = it.request()
            // The server string is parsed again on each request, so a new server setting applies
            // right away. Only hosts are compared, not scheme or port. If the setting does not
            // parse, the right side is null, the test is false and no header is added.
            val isApi = request.url.host == server.toHttpUrlOrNull()?.host
            val sent = if (isApi)
                request.newBuilder().header("X-Vistilla-Lang", I18n.lang.value).build()
            else request
            it.proceed(sent)
        }
        .addInterceptor(UpdatingRetryInterceptor())
        .build()

    /**
     * Shared by raw's empty-body default and by call; send builds its own equal media type.
     */
    private val jsonType = "application/json".toMediaType()

    // ---------- transport ----------

    fun errorOf(text: String, code: Int): String =
        runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }
            .getOrNull()
            ?: when (code) {
            // Fallback messages are used only when the body has no usable "error" string. That
            // covers a non-JSON body, a non-object body, a missing key, or an error value that is
            // not a primitive, since jsonPrimitive throws and runCatching catches it. For example,
            // a 413 answered with an HTML page gives "That file is too big."
            401 -> "Please sign in again."
            404 -> "Not found."
            403 -> "You are not allowed to do that."
            413 -> "That file is too big."
            else -> "Something went wrong ($code)."
        }

    /** A request that parses a value back: the JSON most calls answer with. */
    suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString<T>(raw("GET", path))

    /** One failure shape: a status that is not a success becomes
     *  an ApiException carrying the server's own words, whatever the route. */
    suspend fun raw(method: String, path: String, body: RequestBody? = null): String =
        withContext(Dispatchers.IO) {
            // OkHttp refuses a body on GET and requires one on POST, PUT and PATCH, so a bodyless
            // GET or DELETE sends none and any other bodyless method sends "{}". url() lets a full
            // "http…" path through unchanged.
            val request = Request.Builder()
                .url(url(path))
                .method(
                    method,
                    body ?: if (method == "GET" || method == "DELETE") null
                    else "{}".toRequestBody(jsonType)
                )
                .build()
            // use closes the response on every path, including the throw. The body is read in full
            // before the status check so errorOf can see the server's error text.
            client.newCall(request).await().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Failures reach the caller only as ApiException. Successes return the raw text,
                // which may be empty.
                if (!resp.isSuccessful) throw ApiException(resp.code, errorOf(text, resp.code))
                text
            }
        }

    /** Sends a body and parses what came back. */
    suspend inline fun <reified T> send(
        method: String, path: String, body: JsonElement = JsonObject(emptyMap()),
    ): T = json.decodeFromString(
        raw(method, path, body.toString().toRequestBody("application/json".toMediaType())),
    )

    /** A body and no answer worth reading. */
    suspend fun call(method: String, path: String, body: JsonElement = JsonObject(emptyMap())) {
        // A DELETE never carries a body, even when one is passed, so raw sends none. Every other
        // method sends the JSON, which defaults to {}.
        raw(method, path, if (method == "DELETE") null else body.toString().toRequestBody(jsonType))
    }

    /**
     * This is form encoding: a space becomes "+", not "%20". For example, "my clip" becomes
     * "my+clip".
     */
    private fun encodeUrlComponent(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * The user comes from the "user" field of the envelope. A rejected sign-in arrives as
     * ApiException carrying the server's message.
     */
    suspend fun login(email: String, password: String): User = send<UserEnvelope>(
        "POST", "/api/auth/login",
        buildJsonObject { put("email", email); put("password", password) },
    ).user

    // ---------- auth ----------

    /** A workspace name rides along only when one was given. */
    suspend fun register(email: String, name: String, password: String, workspace: String): VerifyAnswer =
        send(
            "POST", "/api/auth/register",
            buildJsonObject {
                put("email", email)
                put("name", name)
                put("password", password)
                // A blank or whitespace-only workspace leaves org_name out of the body entirely,
                // rather than sending an empty string.
                if (workspace.isNotBlank()) put("org_name", workspace)
            },
        )

    /** The code the person just read signs them in, or the server says it is wrong. */
    suspend fun verify(email: String, code: String) = send<UserEnvelope>(
        "POST", "/api/auth/register/verify",
        buildJsonObject { put("email", email); put("code", code) },
    ).user

    /**
     * Nothing is read back, so success just means the server gave a success status.
     */
    suspend fun forgot(email: String) =
        call("POST", "/api/auth/forgot", buildJsonObject { put("email", email) })

    /** Quiet on purpose: a person signs out whether or not the server could be reached. */
    suspend fun logout() {
        // runCatching swallows any failure here, whether a network error or an error status. The
        // local cookies are cleared after it in every case, which ends signedIn.
        runCatching { call("POST", "/api/auth/logout") }
        cookies.clear()
    }

    // ---------- me ----------

    suspend fun me(): Me = get("/api/me")

    /**
     * The new name goes in a PATCH body with one field; the call returns nothing.
     */
    suspend fun rename(name: String) =
        call("PATCH", "/api/me", buildJsonObject { put("name", name) })

    /**
     * The JPEG bytes go straight to raw, skipping call's JSON encoding, so the body is sent as
     * image/jpeg.
     */
    suspend fun putAvatar(jpeg: ByteArray) {
        raw("PUT", "/api/me/avatar", jpeg.toRequestBody("image/jpeg".toMediaType()))
    }

    /**
     * As a DELETE it carries no body.
     */
    suspend fun deleteAvatar() = call("DELETE", "/api/me/avatar")

    // ---------- library ----------

    suspend fun videos(
        teamId: String,
        collectionId: String? = null,
        query: String = "",
        mine: Boolean = false,
        loose: Boolean = false,
        sort: String = "new",
        limit: Int = 100,
        offset: Int = 0,
    ) = buildString {
        // Optional parts are added only when set: the collection when not null, q when not blank,
        // the flags when true, and offset when above zero. For example, videos("t1", query = "a
        // b") builds "team_id=t1&q=a+b&sort=new&limit=100".
        append("team_id=").append(encodeUrlComponent(teamId))
        if (collectionId != null) append("&collection_id=").append(encodeUrlComponent(collectionId))
        if (query.isNotBlank()) append("&q=").append(encodeUrlComponent(query))
        if (mine) append("&mine=true")
        if (loose) append("&loose=true")
        append("&sort=").append(encodeUrlComponent(sort))
        append("&limit=").append(limit)
        if (offset > 0) append("&offset=").append(offset)
    }.let { get<VideoList>("/api/videos?$it") }

    /** Videos of [teamId] whose transcript or comments hold [q]; each carries the hit in `match`. */
    suspend fun search(teamId: String, q: String): List<Video> =
        get<VideoList>("/api/search?team_id=${encodeUrlComponent(teamId)}&q=${encodeUrlComponent(q)}").videos

    /** The cookies a media request must repeat, as one Cookie header,
     *  or `null` when there are none. */
    fun cookieHeader(url: String): String? {
        // A URL that OkHttp cannot parse gives null, and no cookies are looked up.
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        // Cookies are joined as name=value pairs, so two cookies give "a=1; b=2". An empty match
        // becomes null through ifEmpty, so callers can skip the header.
        return cookies.loadForRequest(httpUrl).joinToString("; ") { "${it.name}=${it.value}" }.ifEmpty { null }
    }

    // ---------- collections ----------

    suspend fun collections(teamId: String) =
        get<CollectionList>("/api/teams/$teamId/collections").collections

    // ---------- storage ----------

    /** Keyed to a workspace, not a channel. */
    suspend fun storage(orgId: String): Storage =
        get("/api/orgs/$orgId/storage")

    // ---------- onboarding ----------

    /** What the server says about a workspace name, or `null` when it is free. */
    suspend fun teamNameProblem(name: String): String? {
        // The name is URL-encoded into the query. The server's verdict decides the result.
        val check = get<NameCheck>("/api/team-name?name=${encodeUrlComponent(name)}")
        // An available name returns null. A taken name returns the server's reason or, when none
        // is given, "This name is taken."
        return if (check.available) null else (check.reason ?: "This name is taken.")
    }

    /** Creates a workspace with the given name. */
    suspend fun createOwnTeam(name: String): MadeTeam = send(
        "POST", "/api/orgs",
        buildJsonObject { put("name", name) },
    )

    /**
     * A channel is created under the workspace's "teams" path, and channel ids are used with
     * /api/teams elsewhere.
     */
    suspend fun createChannel(orgId: String, name: String): MadeChannel = send(
        "POST", "/api/orgs/$orgId/teams",
        buildJsonObject { put("name", name) },
    )

    /** The accent colour, kept on the workspace itself. */
    suspend fun setTeamColor(orgId: String, accent: String) =
        call("PATCH", "/api/orgs/$orgId", buildJsonObject { put("accent", accent) })

    /**
     * A channel is renamed through its /api/teams path.
     */
    suspend fun renameChannel(id: String, name: String) =
        call("PATCH", "/api/teams/$id", buildJsonObject { put("name", name) })

    // ---------- library actions ----------

    suspend fun video(id: String): VideoDetail = get("/api/videos/$id")

    /**
     * A null argument leaves its key out of the body, so calling with neither argument sends a
     * PATCH of {}.
     */
    suspend fun editVideo(id: String, title: String? = null, visibility: String? = null) =
        call("PATCH", "/api/videos/$id", buildJsonObject {
            title?.let { put("title", it) }
            visibility?.let { put("visibility", it) }
        })

    /** `null` is sent as a JSON null. */
    suspend fun moveToCollection(id: String, collectionId: String?) =
        call("PATCH", "/api/videos/$id", buildJsonObject {
            // Unlike editVideo, the key is always present here. A null collection is written as an
            // explicit JSON null instead of being left out.
            put("collection_id", collectionId?.let { JsonPrimitive(it) } ?: JsonNull)
        })

    /**
     * The channel id travels in the "team_id" field.
     */
    suspend fun moveToChannel(id: String, channelId: String) =
        call("PATCH", "/api/videos/$id", buildJsonObject { put("team_id", channelId) })

    /**
     * The whole list is sent as a single "ctas" array.
     */
    suspend fun editLinks(id: String, links: List<Cta>) =
        call("PATCH", "/api/videos/$id", buildJsonObject {
            putJsonArray("ctas") {
                links.forEach { cta ->
                    add(buildJsonObject {
                        put("label", cta.label)
                        put("url", cta.url)
                        // A link with no icon is sent without the "icon" key at all.
                        if (cta.icon != null) put("icon", cta.icon)
                    })
                }
            }
        })

    /**
     * The body passed by call's default is dropped because the method is DELETE.
     */
    suspend fun deleteVideo(id: String) = call("DELETE", "/api/videos/$id")

    /**
     * The cut goes as a POST to the video's own path, with start and end in milliseconds.
     */
    suspend fun cutVideo(id: String, startMs: Long, endMs: Long) =
        call("POST", "/api/videos/$id", buildJsonObject {
            put("start_ms", startMs); put("end_ms", endMs)
        })

    /**
     * The result decodes into CommentList.
     */
    suspend fun comments(videoId: String): CommentList =
        get("/api/videos/$videoId/comments")

    // ---------- workspace ----------

    suspend fun members(teamId: String) =
        get<TeamMemberList>("/api/teams/$teamId/members").members

    /**
     * Both ids go straight into the path without encoding.
     */
    suspend fun removeMember(teamId: String, userId: String) =
        call("DELETE", "/api/teams/$teamId/members/$userId")

    /**
     * Only the "invites" list of the response is returned.
     */
    suspend fun invites(teamId: String) =
        get<InviteList>("/api/teams/$teamId/invites").invites

    /**
     * The AI settings are read from the workspace record itself, the same path that setTeamColor
     * patches.
     */
    suspend fun aiSettings(orgId: String): AiSettings = get("/api/orgs/$orgId")

    /**
     * The job name picks the path segment, so each job's settings are stored on their own.
     */
    suspend fun saveAi(orgId: String, job: String, vendor: String, model: String, baseUrl: String?, apiKey: String?) =
        call("PUT", "/api/orgs/$orgId/ai/$job", buildJsonObject {
            put("vendor", vendor)
            put("model", model)
            // base_url and api_key are always sent. Absent values go as JSON null rather than
            // being left out.
            put("base_url", baseUrl?.let { JsonPrimitive(it) } ?: JsonNull)
            put("api_key", apiKey?.let { JsonPrimitive(it) } ?: JsonNull)
        })

    /**
     * The job's settings are deleted through the same path that saveAi uses.
     */
    suspend fun dropAi(orgId: String, job: String) =
        call("DELETE", "/api/orgs/$orgId/ai/$job")

    /**
     * The test always targets the "summary" job and sends an empty object as its body.
     */
    suspend fun testAi(orgId: String): AiTest = send(
        "POST", "/api/orgs/$orgId/ai/summary/test",
        JsonObject(emptyMap()),
    )

    /**
     * Every invite made here asks for the "member" role; callers cannot choose another.
     */
    suspend fun invite(teamId: String, email: String): InviteResult = send(
        "POST", "/api/teams/$teamId/invites",
        buildJsonObject { put("email", email); put("role", "member") },
    )

    /**
     * Revoking is a POST to the invite's own path, not a DELETE.
     */
    suspend fun revokeInvite(id: String) =
        call("POST", "/api/invites/$id/revoke")

    suspend fun deleteChannel(id: String) =
        call("DELETE", "/api/teams/$id")

    suspend fun deleteTeam(orgId: String) =
        call("DELETE", "/api/orgs/$orgId")

    suspend fun deleteCollection(id: String) =
        call("DELETE", "/api/collections/$id")

    /**
     * The image is sent as raw JPEG bytes, like putAvatar.
     */
    suspend fun setCollectionImage(id: String, jpeg: ByteArray) {
        raw("PUT", "/api/collections/$id/image", jpeg.toRequestBody("image/jpeg".toMediaType()))
    }

    suspend fun deleteCollectionImage(id: String) =
        call("DELETE", "/api/collections/$id/image")

    /**
     * The new collection's id is not read back.
     */
    suspend fun createCollection(teamId: String, name: String) =
        call("POST", "/api/teams/$teamId/collections", buildJsonObject { put("name", name) })

    // ---------- comments ----------

    suspend fun teamMembers(teamId: String) =
        get<TeamMemberList>("/api/teams/$teamId/members").members

    /**
     * Optional fields are left out when unset. images is added only when the list is not empty, as
     * an array of strings.
     */
    suspend fun postComment(
        videoId: String,
        body: String,
        timecodeMs: Long?,
        parentId: String?,
        images: List<String> = emptyList(),
    ) {
        // The answer is discarded. postCommentId posts the same fields, except images, and reads
        // the new id.
        call("POST", "/api/videos/$videoId/comments", buildJsonObject {
            put("body", body)
            timecodeMs?.let { put("timecode_ms", it) }
            parentId?.let { put("parent_id", it) }
            if (images.isNotEmpty())
                putJsonArray("images") { images.forEach { add(JsonPrimitive(it)) } }
        })
    }

    /** Like postComment, but gives back the id of the new comment. */
    suspend fun postCommentId(videoId: String, body: String, timecodeMs: Long?, parentId: String?): String =
        send<Created>("POST", "/api/videos/$videoId/comments", buildJsonObject {
            // This builds the same body as postComment, without images.
            put("body", body)
            timecodeMs?.let { put("timecode_ms", it) }
            parentId?.let { put("parent_id", it) }
        }).id

    /** A reply is a video, so it is reserved the way a video is. */
    suspend fun reserveReply(teamId: String, title: String, contentType: String, size: Long, replyTo: String?): Reserved =
        send("POST", "/api/videos", buildJsonObject {
            // This is the same endpoint as reserve, but without the live flag or a collection.
            put("team_id", teamId)
            put("title", title)
            put("content_type", contentType)
            put("size_bytes", size)
            // put with a null String writes JSON null, so reply_to_comment_id is always present,
            // unlike collection_id in reserve.
            put("reply_to_comment_id", replyTo)
        })

    /**
     * The comment is deleted through its /api/comments path.
     */
    suspend fun deleteComment(id: String) =
        call("DELETE", "/api/comments/$id")

    /**
     * Only the comment's moment is deleted, under a "/moment" sub-path.
     */
    suspend fun unpinMoment(id: String) =
        call("DELETE", "/api/comments/$id/moment")

    /**
     * PUT replaces the moment's timecode for the comment.
     */
    suspend fun setMoment(id: String, timecodeMs: Long) =
        call("PUT", "/api/comments/$id/moment", buildJsonObject { put("timecode_ms", timecodeMs) })

    /**
     * The flag goes in the body, so the same POST can both set and clear resolution.
     */
    suspend fun resolve(id: String, value: Boolean) =
        call("POST", "/api/comments/$id/resolve", buildJsonObject { put("value", value) })

    /**
     * The emoji string is sent as it is.
     */
    suspend fun react(commentId: String, emoji: String) =
        call("POST", "/api/comments/$commentId/reactions", buildJsonObject { put("emoji", emoji) })

    // ---------- moments ----------

    suspend fun moments(videoId: String) =
        get<MomentList>("/api/videos/$videoId/moments")

    /**
     * Both fields are always sent, with the timecode in milliseconds.
     */
    suspend fun addMoment(videoId: String, emoji: String, timecodeMs: Long) =
        call("POST", "/api/videos/$videoId/moments", buildJsonObject {
            put("emoji", emoji); put("timecode_ms", timecodeMs)
        })

    // ---------- transcript and summary ----------

    suspend fun chapters(videoId: String, lang: String? = null) =
        get<ChapterList>("/api/videos/$videoId/chapters${lang?.let { "?lang=$it" } ?: ""}").chapters

    /**
     * Chapters are deleted by their own id, not through the video.
     */
    suspend fun deleteChapter(id: String) =
        call("DELETE", "/api/chapters/$id")

    /**
     * lang is added without encodeUrlComponent, and a null lang adds no query string.
     */
    suspend fun transcript(videoId: String, lang: String? = null): Transcript =
        get("/api/videos/$videoId/transcript${lang?.let { "?lang=$it" } ?: ""}")

    suspend fun summary(videoId: String, lang: String? = null): Summary =
        get("/api/videos/$videoId/summary${lang?.let { "?lang=$it" } ?: ""}")

    /**
     * This POST sends the default {} body and reads nothing back.
     */
    suspend fun requestTranscript(videoId: String) =
        call("POST", "/api/videos/$videoId/transcript")

    /**
     * It mirrors requestTranscript on the summary path.
     */
    suspend fun requestSummary(videoId: String) =
        call("POST", "/api/videos/$videoId/summary")

    /** The player reports how far it got. */
    suspend fun reportView(videoId: String, session: String, watchedMs: Long, completed: Boolean) =
        call("POST", "/api/videos/$videoId/views", buildJsonObject {
            // The session key, watched time and completion flag are all sent on every report.
            put("session_key", session)
            put("watched_ms", watchedMs)
            put("completed", completed)
        })

    // ---------- analytics, public links and invitations ----------

    suspend fun analytics(videoId: String): Analytics =
        get("/api/videos/$videoId/analytics")

    /**
     * Only the "shares" list of the response is returned.
     */
    suspend fun shares(videoId: String) =
        get<ShareList>("/api/videos/$videoId/shares").shares

    /**
     * The new share comes back from the "share" field of its envelope.
     */
    suspend fun createShare(videoId: String, allowDownload: Boolean) =
        send<ShareEnvelope>(
            "POST", "/api/videos/$videoId/shares",
            buildJsonObject { put("allow_download", allowDownload) },
        ).share

    /**
     * The share is deleted by its own id, not through the video.
     */
    suspend fun revokeShare(shareId: String) =
        call("DELETE", "/api/shares/$shareId")

    /**
     * This overloads invite, but by video: the emails go as one array, and the whole InviteAnswer
     * is returned.
     */
    suspend fun invite(videoId: String, emails: List<String>) =
        send<InviteAnswer>(
            "POST", "/api/videos/$videoId/invites",
            buildJsonObject { putJsonArray("emails") { emails.forEach { add(it) } } },
        )

    /**
     * The page size is fixed at 50, and no offset is sent.
     */
    suspend fun notifications(): NoticeList =
        get("/api/notifications?limit=50")

    /**
     * All three mark-read calls share this endpoint. An empty {} body is used here, while the
     * other two send ids or video_id.
     */
    suspend fun markAllRead() =
        call("POST", "/api/notifications/read")

    /**
     * The single id is wrapped in a one-element "ids" array.
     */
    suspend fun markRead(id: String) =
        call("POST", "/api/notifications/read", buildJsonObject { put("ids", JsonArray(listOf(JsonPrimitive(id)))) })

    /**
     * This marks by video rather than by notification id.
     */
    suspend fun markVideoRead(videoId: String) =
        call("POST", "/api/notifications/read", buildJsonObject { put("video_id", videoId) })

    // ---------- cloud upload ----------

    /** Reserves a live video; everything that follows ships against the id it gives back. */
    suspend fun reserve(teamId: String, title: String, contentType: String, size: Long, collectionId: String?): Reserved =
        send("POST", "/api/videos", buildJsonObject {
            // live is always true here. collection_id is left out when null.
            put("team_id", teamId)
            put("title", title)
            put("content_type", contentType)
            put("size_bytes", size)
            put("live", true)
            collectionId?.let { put("collection_id", it) }
        })

    /**
     * Duration, width and height are each left out when null, while size_bytes is always sent. The
     * finished Video comes from the envelope's "video" field.
     */
    suspend fun complete(videoId: String, durationMs: Long?, width: Int?, height: Int?, size: Long): Video {
        return send<Completed>(
            "POST", "/api/videos/$videoId/complete",
            buildJsonObject {
                durationMs?.let { put("duration_ms", it) }
                width?.let { put("width", it) }; height?.let { put("height", it) }
                put("size_bytes", size)
            },
        ).video
    }

    /**
     * The thumbnail is sent as raw JPEG bytes, like putAvatar.
     */
    suspend fun putThumbnail(videoId: String, jpeg: ByteArray) {
        raw("PUT", "/api/videos/$videoId/thumbnail", jpeg.toRequestBody("image/jpeg".toMediaType()))
    }

    /** Uploads one part, reporting the bytes sent through [onSent]. */
    suspend fun putPart(path: String, bytes: ByteArray, contentType: String, onSent: (Long) -> Unit) {
        // The path may be a full URL, because url() passes anything starting with "http" through
        // unchanged. The content type, the bytes and the callback are all handed to PutPartBody.
        raw("PUT", path, PutPartBody(contentType, bytes, onSent))
    }
}
