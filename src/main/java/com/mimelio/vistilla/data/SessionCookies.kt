package com.mimelio.vistilla.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * The client's cookie jar. Cookies are kept in preferences, so a sign-in
 * outlives the process.
 */
class SessionCookies(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("vistilla.cookies", Context.MODE_PRIVATE)
    private val jar = mutableListOf<Cookie>()

    init {
        // Each cookie is stored as its domain, a tab and its Set-Cookie form.
        prefs.getStringSet(KEY, emptySet())!!.forEach { line ->
            val domain = line.substringBefore('\t')
            val url = HttpUrl.Builder().scheme("https").host(domain).build()
            Cookie.parse(url, line.substringAfter('\t'))?.let(jar::add)
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) {
            jar.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
            jar += c
        }
        save()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (jar.removeAll { it.expiresAt < System.currentTimeMillis() }) save()
        return jar.filter { it.matches(url) }
    }

    /** Whether a live cookie is held for [host], given with or without its port. */
    @Synchronized
    fun hasSession(host: String): Boolean {
        val url = HttpUrl.Builder().scheme("https").host(host.substringBefore(':')).build()
        return loadForRequest(url).isNotEmpty()
    }

    @Synchronized
    fun clear() {
        jar.clear()
        save()
    }

    private fun save() {
        prefs.edit().putStringSet(KEY, jar.map { "${it.domain}\t$it" }.toSet()).apply()
    }

    private companion object {
        const val KEY = "cookies"
    }
}
