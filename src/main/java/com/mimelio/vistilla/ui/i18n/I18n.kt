/*
 * Keeps the chosen language in a flow and, while Arabic is active, turns English UI text into
 * Arabic. init must run first: it picks the saved or device language and loads exact strings and
 * placeholder patterns from the ar.json asset. tr tries an exact string, then the patterns with
 * the longest fixed text first. Each captured piece is translated recursively, and then Arabic
 * number-and-unit plurals are fixed.
 */
package com.mimelio.vistilla.ui.i18n

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** App-wide English/Arabic switcher with structural translation. */
object I18n {
    private const val PREFS = "vistilla.settings"
    private const val KEY = "lang"

    private val state = MutableStateFlow("en")
    val lang: StateFlow<String> get() = state
    val arabic: Boolean get() = state.value == "ar"

    private class Pattern(val re: Regex, val ar: String, val weight: Int)

    private var strings: Map<String, String> = emptyMap()
    private var patterns: List<Pattern> = emptyList()

    // Arabic plural set for units counted against numbers: a bare singular is
    // wrong once a number precedes it (3 ثانية -> ثوانٍ).
    // Values: [n == 1, n == 2, 3-10, above 10]
    private val COUNTED = mapOf(
        "ثانية" to listOf("ثانية", "ثانيتين", "ثوانٍ", "ثانية"),
        "دقيقة" to listOf("دقيقة", "دقيقتين", "دقائق", "دقيقة"),
        "ساعة" to listOf("ساعة", "ساعتين", "ساعات", "ساعة"),
        "يوم" to listOf("يوم", "يومين", "أيام", "يومًا"),
        "أسبوع" to listOf("أسبوع", "أسبوعين", "أسابيع", "أسبوعًا"),
        "شهر" to listOf("شهر", "شهرين", "أشهر", "شهرًا"),
    )

    // A bare-unit word AFTER its number only; positioned counts ("3rd day") skipped.
    private val COUNT_RE = Regex(
        """(\d+) (${COUNTED.keys.joinToString("|")})(?=$|[\s،.·:؛)])"""
    )

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        state.value = prefs.getString(KEY, null)
            ?: if (Locale.getDefault().language == "ar") "ar" else "en"
        /**
         * Any failure reading or parsing the asset is swallowed, leaving earlier assignments in
         * place; the language is already set by then.
         */
        runCatching {
            val raw = context.assets.open("ar.json").bufferedReader().use { it.readText() }
            val json = JSONObject(raw)
            strings = mutableMapOf<String, String>().also { map ->
                json.optJSONObject("strings")?.let { o ->
                    o.keys().forEach { k -> o.optString(k).takeIf { it.isNotEmpty() }?.let { map[k.trim()] = it } }
                }
            }

            val compiled = mutableListOf<Pattern>()
            json.optJSONObject("patterns")?.let { o ->
                o.keys().forEach { key ->
                    val ar = o.optString(key)
                    if (ar.isEmpty()) return@forEach
                    val skeleton = key.replace(Regex("""\{\d+\}"""), "")
                    // Keys with fewer than 3 letters outside their placeholders are dropped, since
                    // a key like "{0} {1}" would match almost anything.
                    if (skeleton.count { it.isLetter() } < 3) return@forEach
                    val norm = key.trim()
                    val re = buildString {
                        append("^")
                        var from = 0
                        for (ph in Regex("""\{\d+\}""").findAll(norm)) {
                            if (ph.range.first > from) append(Regex.escape(norm.substring(from, ph.range.first)))
                            append("(.+?)")
                            from = ph.range.last + 1
                        }
                        if (from < norm.length) append(Regex.escape(norm.substring(from)))
                        append("$")
                    }
                    // The weight is the skeleton length, so "Sent {0} ago" (9 characters once {0}
                    // is removed) is tried before "{0} ago" (4 characters).
                    compiled += Pattern(re.toRegex(RegexOption.DOT_MATCHES_ALL), ar, skeleton.length)
                }
            }
            patterns = compiled.sortedByDescending { it.weight }
        }
    }

    fun set(context: Context, lang: String) {
        // The choice is persisted before the flow changes, so the next init restores it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply()
        state.value = lang
    }

    private fun lookup(text: String): String? {
        strings[text]?.let { return it }
        for (p in patterns) {
            val m = p.re.matchEntire(text) ?: continue
            val ar = p.ar.replace(Regex("""\{(\d+)\}""")) { g ->
                val sub = m.groupValues.getOrNull(g.groupValues[1].toInt() + 1).orEmpty()
                // Each capture is translated in its own right if it can be, otherwise it is kept
                // as it was.
                lookup(sub.trim()) ?: sub
            }
            return counted(ar)
        }
        return null
    }

    // Turn stored base-form units into their correct Arabic plural inflection.
    private fun counted(text: String): String = COUNT_RE.replace(text) { m ->
        val n = m.groupValues[1].toLong()
        val forms = COUNTED.getValue(m.groupValues[2])
        when {
            n == 1L -> forms[0]
            n == 2L -> forms[1]
            // Worked example: "5 ثانية" becomes "5 ثوانٍ", while counts of 1 and 2 drop the number
            // and use the singular or dual word alone.
            n <= 10L -> "$n ${forms[2]}"
            else -> "$n ${forms[3]}"
        }
    }

    fun tr(text: String): String {
        // Blank text, text with no Latin letter, and all text while English is active come back
        // unchanged.
        if (!arabic || text.isBlank() || text.none { it in 'A'..'Z' || it in 'a'..'z' }) return text
        val t = text.trim()
        val ar = lookup(t) ?: return text
        // Only the trimmed core is swapped, so surrounding whitespace survives.
        return text.replace(t, ar)
    }
}
