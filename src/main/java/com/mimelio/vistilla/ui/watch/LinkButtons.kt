/*
 * Shows a stream's link buttons to viewers and provides the dialog that edits them. LinkButtons
 * lays each Cta out as a pill in a wrapping row and opens its URL with an ACTION_VIEW intent on
 * tap. SiteLogo walks an ordered list of icon sources, moving to the next one whenever Coil
 * reports an error, and ends with a coloured letter tile. LinkButtonsDialog edits Draft rows held
 * in a snapshot state list. A picked image becomes an inline 64-pixel PNG data URI through
 * smallLogo, and Done turns the rows into Cta values for onSave. hostOf supplies the host for both
 * the logo and the caption.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.ui.i18n.Text
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Limits how many rows the dialog lets the user add: the add button disappears at this count. Rows
 * loaded from current are not cut down to it.
 */
private const val MAX_LINKS = 5

fun hostOf(text: String): String? {
    val s = text.trim()
    if (s.isEmpty()) return null
    // The scheme test is a letter followed by letters, digits, + or -, then a colon.
    // "example.com:8080" fails at the dot and gets the prefix, but "localhost:8080" matches and is
    // parsed with "localhost" as its scheme.
    val full = if (s.contains(Regex("^[a-zA-Z][a-zA-Z0-9+-]*:"))) s else "https://$s"
    // runCatching turns a parse exception into null. takeIf drops dotless hosts such as
    // "localhost".
    return runCatching { Uri.parse(full).host?.takeIf { it.contains('.') } }.getOrNull()
}

/** Decode an inline logo data URI ("data:image/...;base64,...") if there is one. */
private fun iconBytes(icon: String?): ByteArray? {
    // Takes everything after the first "base64,". If the marker is missing or nothing follows it,
    // the result is null, so an icon holding a plain URL yields no bytes.
    val b64 = icon?.substringAfter("base64,", "")?.takeIf { it.isNotEmpty() } ?: return null
    // Malformed Base64 makes decode throw, and that becomes null here.
    return runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
}

/**
 * The logo for a link: its own inline icon if set, else the server's cached favicon for the
 * domain, else the site's /favicon.ico, else the domain's initial.
 */
@Composable
private fun SiteLogo(url: String, size: Int, icon: String? = null) {
    val host = hostOf(url)
    // Decoding runs again only when icon changes. The list below is the fallback order.
    // listOfNotNull drops the missing entries, so with no icon and no host the list is empty and
    // the letter tile shows at once.
    val bytes = remember(icon) { iconBytes(icon) }
    // An own logo wins; otherwise fall back to the server's cached / the site's favicon.
    val iconModels: List<Any> = listOfNotNull<Any>(
        bytes,
        host?.let { VistillaApp.instance.api.url("/media/favicon/$it") },
        host?.let { "https://$it/favicon.ico" },
    )
    // Step to the next source only when a request fails.
    var index by remember(url, icon) { mutableStateOf(0) }
    // The white backing gives transparent favicons a fixed background.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(6.dp)).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // index counts failed sources. It resets when url or icon changes, because both are keys
        // of its remember.
        if (index < iconModels.size) {
            // Drawing the image 4 dp smaller leaves a 2 dp white margin on each side.
            AsyncImage(
                model = iconModels[index], contentDescription = null,
                modifier = Modifier.size((size - 4).dp),
                onError = { index++ },
            )
        } else {
            // No usable icon: show the domain's initial on a color derived from the domain.
            val letter = host?.removePrefix("www.") ?: "?"
            val hue = letter.fold(0) { acc, c -> (acc * 31 + c.code) % 360 }
            val tint = Color.hsl(hue.toFloat(), 0.52f, 0.40f)
            Box(
                Modifier.fillMaxSize().background(tint),
                contentAlignment = Alignment.Center,
            ) {
                // Only the first character is shown. Locale.ROOT keeps uppercasing independent of
                // the device language. The font is half the tile size, so a 28 dp tile gets 14 sp.
                Text(
                    letter.take(1).uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = (size * 0.5f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** The link buttons shown to viewers; nothing renders when there are none. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LinkButtons(links: List<Cta>, modifier: Modifier = Modifier) {
    // An empty list composes nothing at all, so the caller's modifier takes no space.
    if (links.isEmpty()) return
    val context = LocalContext.current
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        links.forEachIndexed { index, cta ->
            val accent = MaterialTheme.colorScheme.primary
            // Only the first link in list order gets the accent gradient and edge.
            val isPrimary = index == 0
            // The first link carries the accent; the rest stay quiet. All are pill buttons.
            val pillShape = RoundedCornerShape(16.dp)
            // The gradient runs from a faint accent tint into the same surface colour the other
            // pills use.
            val pillFill = if (isPrimary) {
                Brush.linearGradient(listOf(accent.copy(alpha = 0.14f), MaterialTheme.colorScheme.surfaceContainerLowest))
            } else {
                SolidColor(MaterialTheme.colorScheme.surfaceContainerLowest)
            }
            val pillEdge = if (isPrimary) accent.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant
            Row(
                Modifier
                    .clip(pillShape)
                    .background(pillFill)
                    .border(1.dp, pillEdge, pillShape)
                    .clickable {
                        // Opening is best-effort; a malformed URL must not crash.
                        runCatching {
                            // When no app can handle the URI, startActivity throws and runCatching
                            // swallows it, so nothing appears on screen.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cta.url)))
                        }
                    }
                    .padding(start = 7.dp, top = 7.dp, end = 12.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A crisp little tile for the logo, so it doesn't sit raw against the surface.
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(Color.White)
                        .border(1.dp, Color(0x14102024), RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center,
                ) { SiteLogo(cta.url, 28, cta.icon) }
                Spacer(Modifier.width(10.dp))
                // Capping the text column at 200 dp makes long labels and hosts end in an ellipsis
                // instead of widening the pill.
                Column(Modifier.widthIn(max = 200.dp)) {
                    Text(
                        cta.label, style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    hostOf(cta.url)?.removePrefix("www.")?.let {
                        Text(
                            it, style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Every pill, not only the first, ends with this accent-tinted open icon.
                Icon(
                    Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = accent.copy(alpha = 0.7f),
                )
            }
        }
    }
}

/** Downscale a picked logo and return it as an inline data URI string. */
private fun smallLogo(context: Context, uri: Uri): String? = runCatching {
    // runCatching is inline, so this return exits smallLogo with null when the stream can't be
    // opened or decodeStream can't read the image.
    val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val size = 64
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Scales the longer side to 64 px and centres the result. A 200×100 picture gets min(0.32,
    // 0.64) = 0.32 and is drawn 64×32 at top 16 to 48, leaving transparent bands. Pictures smaller
    // than 64 px are scaled up the same way.
    val scale = minOf(size / src.width.toFloat(), size / src.height.toFloat())
    val w = src.width * scale; val h = src.height * scale
    // FILTER_BITMAP_FLAG smooths the scaled pixels.
    Canvas(out).drawBitmap(src, null, RectF((size - w) / 2f, (size - h) / 2f, (size + w) / 2f, (size + h) / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
    val stream = ByteArrayOutputStream()
    // PNG keeps the transparent bands and ignores the quality argument.
    out.compress(Bitmap.CompressFormat.PNG, 100, stream)
    "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

/** Fully edit the stream's link buttons: label, URL, and logo. Saves on OK. */
@Composable
fun LinkButtonsDialog(
    current: List<Cta>,
    onDismiss: () -> Unit,
    onSave: (List<Cta>) -> Unit,
) {
    val context = LocalContext.current
    // Rows are remembered without a key, so edits survive recomposition but later changes to
    // current are not picked up. An empty list starts with one blank row so there is always a row
    // to fill in.
    val rows = remember { current.map { Draft(it.label, it.url, it.icon) }.toMutableStateList().apply { if (isEmpty()) add(Draft("", "")) } }
    // Which row a picked logo belongs to.
    var picking by remember { mutableStateOf<Draft?>(null) }
    // The result goes to whichever Draft object was stored in picking, not to an index. A
    // cancelled pick (null uri) or a failed downscale leaves that row's icon unchanged.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val target = picking ?: return@rememberLauncherForActivityResult
        uri?.let { smallLogo(context, it)?.let { logo -> target.icon = logo } }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(28.dp),
        title = { Text(if (current.isEmpty()) "Add a link button for viewers" else "Edit the link buttons for viewers") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Buttons that open a website, shown with its logo.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                rows.forEachIndexed { i, row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Logo: tap to import a picture, or X back to the site's own favicon.
                        Box(contentAlignment = Alignment.TopStart) {
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable {
                                        // picking must be set before launching, because the result
                                        // callback uses it to find the row.
                                        picking = row
                                        pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) { SiteLogo(row.url, 34, row.icon) }
                            // The clear badge appears only for a row with its own logo. Clearing
                            // the logo lets SiteLogo fall back to the favicon sources.
                            if (row.icon != null) {
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .size(16.dp)
                                        .clip(CircleShape)
                                        .background(MaterialTheme.colorScheme.onSurfaceVariant)
                                        .clickable { row.icon = null },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(Icons.Rounded.Close, contentDescription = "Use the site's own logo", modifier = Modifier.size(12.dp), tint = Color.White)
                                }
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f)) {
                            OutlinedTextField(
                                value = row.label, onValueChange = { if (it.length <= 40) row.label = it },
                                placeholder = { Text("Label") },
                                singleLine = true, shape = RoundedCornerShape(12.dp),
                                modifier = Modifier.fillMaxWidth(),
                            )
                            OutlinedTextField(
                                value = row.url, onValueChange = { row.url = it },
                                placeholder = { Text("Website address") },
                                singleLine = true, shape = RoundedCornerShape(12.dp),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // The last remaining row is blanked instead of removed, so the dialog
                        // never shows zero rows.
                        IconButton(onClick = { if (rows.size > 1) rows.removeAt(i) else { row.label = ""; row.url = ""; row.icon = null } }) {
                            Icon(Icons.Rounded.Close, contentDescription = "Remove button")
                        }
                    }
                }
                // The add button shows only below MAX_LINKS, so adding stops at five rows.
                if (rows.size < MAX_LINKS) {
                    TextButton(onClick = { rows.add(Draft("", "")) }) {
                        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Add a button")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    rows.map { d -> Cta(d.label.trim(), d.url.trim(), d.icon) }
                        .filter { it.label.isNotEmpty() || it.url.isNotEmpty() }
                        .map { if (it.url.isNotEmpty() && !it.url.contains(Regex("^[a-zA-Z][a-zA-Z0-9+-]*:"))) it.copy(url = "https://${it.url}") else it },
                )
            }) { Text("Done") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
