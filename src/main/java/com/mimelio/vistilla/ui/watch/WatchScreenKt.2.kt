package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import com.mimelio.vistilla.ui.i18n.Text
import kotlin.math.roundToInt

private fun cutClock(ms: Float, withHours: Boolean): String {
    fun pad(n: Int) = n.toString().padStart(2, '0')

    // Rounds to the nearest second and clamps negatives to zero: 3725400 ms gives 3725 s, shown as
    // `1:02:05`.
    val secs = (ms / 1000f).roundToInt().coerceAtLeast(0)
    return if (withHours) {
        val h = secs / 3600
        val m = (secs % 3600) / 60
        val s = secs % 60
        "$h:${pad(m)}:${pad(s)}"
    } else {
        "${secs / 60}:${pad(secs % 60)}"
    }
}

/**
 * Types a clock as digits and inserts the colons itself as you type: `345` becomes
 * `3:45`, `10347` becomes `1:03:47`. Leading zeros are dropped only while there are
 * more digits than fit.
 */
private fun cutMask(raw: String, withHours: Boolean): String {
    val max = if (withHours) 5 else 4
    var digits = raw.filter(Char::isDigit)
    while (digits.length > max && digits.startsWith("0")) digits = digits.drop(1)
    digits = digits.take(max)
    return when {
        digits.length <= 2 -> digits
        digits.length <= 4 -> "${digits.dropLast(2)}:${digits.takeLast(2)}"
        else -> "${digits.dropLast(4)}:${digits.takeLast(4).take(2)}:${digits.takeLast(2)}"
    }
}

private fun cutRead(text: String, withHours: Boolean): Long? {
    val trimmed = text.trim()
    val match = if (withHours) {
        // Only one hour digit matches, the same limit as the five digits `cutMask` keeps.
        Regex("""^(\d):(\d{2}):(\d{2})$""").matchEntire(trimmed)
    } else {
        // The empty group keeps three captures, so `h` comes back empty here and counts as zero
        // hours.
        Regex("""^()(\d{1,2}):(\d{2})$""").matchEntire(trimmed)
    } ?: return null
    val (h, m, s) = match.destructured
    // Minutes or seconds of 60 or more are refused rather than carried over.
    if (m.toInt() > 59 || s.toInt() > 59) return null
    val secs = (if (h.isEmpty()) "0" else h).toLong() * 3600 + m.toLong() * 60 + s.toLong()
    return secs * 1000
}

/**
 * Types a clock like `3:45` (hours: `1:03:47`). It commits when you leave the field, and
 * shows the shape it wants when it can't read what you typed.
 */
@Composable
private fun CutTimeField(
    label: String,
    valueMs: Float,
    withHours: Boolean,
    onValue: (Float) -> Unit,
    modifier: Modifier,
) {
    val shape = if (withHours) "h:mm:ss" else "m:ss"
    var text by remember { mutableStateOf(TextFieldValue(cutClock(valueMs, withHours))) }
    var editing by remember { mutableStateOf(false) }
    var invalid by remember { mutableStateOf(false) }

    // Follow external value changes while not focused
    LaunchedEffect(valueMs, editing) {
        // Keyed on `editing` too, so leaving the field redraws the committed value.
        if (!editing) text = TextFieldValue(cutClock(valueMs, withHours))
    }

    val focus = LocalFocusManager.current
    OutlinedTextField(
        value = text,
        onValueChange = {
            val next = cutMask(it.text, withHours)
            invalid = false
            text = TextFieldValue(next, TextRange(next.length))
        },
        modifier = modifier.onFocusChanged { f ->
            if (editing && !f.isFocused) {
                val parsed = cutRead(text.text, withHours)
                // Text that still equals the shown value is not flagged, so a value this pattern
                // can't read (10 hours or more, or over 99 minutes without hours) is left as it
                // was.
                if (parsed != null) onValue(parsed.toFloat()) else invalid = text.text != cutClock(valueMs, withHours)
            }
            // Select the whole value on gaining focus
            if (!editing && f.isFocused) text = text.copy(selection = TextRange(0, text.text.length))
            // This runs after both checks so they see whether the field was focused before this
            // change.
            editing = f.isFocused
        },
        label = { Text(label) },
        placeholder = { Text(shape) },
        singleLine = true,
        isError = invalid,
        supportingText = if (invalid) {
            { Text("Type the time as $shape") }
        } else null,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
    )
}
