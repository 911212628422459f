package com.mimelio.vistilla.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.AiProvider
import com.mimelio.vistilla.data.AiSettings
import com.mimelio.vistilla.data.AiSettingsPatch
import com.mimelio.vistilla.data.AiVendor
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.relativeTime

import kotlinx.coroutines.launch

/** Team-wide AI provider settings; only owners and admins see this card. */
@Composable
fun AiCard(org: Org, modifier: Modifier = Modifier) {
    // Returns before any state is remembered, so other roles never trigger the settings load.
    if (org.role != "owner" && org.role != "admin") return
    val api = VistillaApp.instance.api
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on org.id so another org starts from null rather than the previous org's settings.
    val data = remember(org.id) { mutableStateOf<AiSettings?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Reruns when org.id changes; the earlier load is cancelled with its effect.
    LaunchedEffect(org.id) { aiCardLoad(api, org, data, loadError) }

    GlassCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            SectionLabel("Transcripts and summaries")
        }
        Text(
            text = "For the whole team " + org.name + ".",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        aiCardLoadError(loadError)?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Until settings arrive, or when loading failed, the card shows only the header and any
        // error.
        val settings = aiCardSettings(data) ?: return@GlassCard

        // Falls back to the transcription provider, so the fields below read from whichever one is
        // saved.
        val summary = settings.summary ?: settings.transcription
        val currentVendor = settings.summary?.vendor ?: settings.transcription?.vendor
        // The custom endpoint is only offered when it is already in use.
        val vendors = settings.vendors.filter { it.id != "custom" || currentVendor == "custom" }
        // Stops before vendors.first() below, which would throw on an empty list.
        if (vendors.isEmpty()) return@GlassCard

        // Keyed on settings, so each reload after a save resets the selection, key draft, edit
        // mode, base URL and test result from server state. When the saved vendor is not in the
        // filtered list, the first vendor is preselected.
        val selected = remember(settings) {
            mutableStateOf(vendors.firstOrNull { it.id == summary?.vendor } ?: vendors.first())
        }
        val apiKey = remember(settings) { mutableStateOf("") }
        val keyEditing = remember(settings) { mutableStateOf(false) }
        val baseUrl = remember(settings) { mutableStateOf(summary?.baseUrl ?: selected.value.baseUrl) }
        val expanded = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        val testOk = remember(settings) { mutableStateOf<Boolean?>(null) }
        // Computed once per settings load. The branches also seed testOk, so the status colour
        // matches from the first frame. lastError takes precedence over lastOkAt. The environment
        // fallback is described only when no provider is saved, and an empty string hides the
        // status line.
        val status = remember(settings) {
            val initial = if (summary?.lastError != null) {
                testOk.value = false
                summary.lastError
            } else if (summary?.lastOkAt != null) {
                testOk.value = true
                "Tested " + relativeTime(summary.lastOkAt)
            } else if (summary == null && (settings.summaryFromEnv ?: settings.transcriptionFromEnv) != null) {
                val fromEnv = (settings.summaryFromEnv ?: settings.transcriptionFromEnv)!!
                "Using " + fromEnv.vendor + " (" + fromEnv.model + "), set by the administrator."
            } else {
                if (summary == null) "Not set up yet." else ""
            }
            mutableStateOf(initial)
        }

        // A saved key counts only while the stored vendor is selected; picking another vendor
        // shows the key field instead of the hint.
        val hasSavedKey = selected.value.id == currentVendor && summary?.keyHint != null
        val showSaved = hasSavedKey && !keyEditing.value
        // With a blank key, Save is enabled only for a different vendor that has no keysUrl, or
        // for the current vendor when modelFor would change the stored model. For example, the
        // current vendor with an unchanged model and an empty field leaves Save disabled.
        val canSave = !(
            apiKey.value.isBlank() &&
                (selected.value.keysUrl != null || selected.value.id == currentVendor) &&
                (selected.value.id != currentVendor || modelFor(summary, selected.value) == summary?.model)
            )

        Spacer(Modifier.height(12.dp))
        Text(
            text = "Provider",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Box {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { expanded.value = true },
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                aiCardSelector(selected.value)
            }
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                shape = RoundedCornerShape(16.dp),
            ) {
                aiCardMenu(vendors, selected, baseUrl, apiKey, keyEditing, expanded)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "API key",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Opens the vendor's keysUrl in another activity; hidden while a saved key is shown.
            if (!showSaved && selected.value.keysUrl != null) {
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selected.value.keysUrl)))
                }) {
                    Text("Get a key")
                }
            }
            // Offered only when there is a saved key to fall back to; it drops the draft and
            // returns to the saved hint.
            if (hasSavedKey && keyEditing.value) {
                TextButton(onClick = {
                    apiKey.value = ""
                    keyEditing.value = false
                }) {
                    Text("Cancel")
                }
            }
        }
        if (showSaved) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Saved " + (summary?.keyHint ?: ""),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = { keyEditing.value = true }) {
                    Text("Replace")
                }
            }
        } else {
            OutlinedTextField(
                value = apiKey.value,
                onValueChange = { apiKey.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Paste the API key") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
        }
        if (selected.value.id == "custom") {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = baseUrl.value,
                onValueChange = { baseUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Base URL") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = "AI model: " + modelLabel(modelFor(summary, selected.value)) +
                " \u00b7 writes transcripts and summaries",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(
                onClick = {
                    if (selected.value.id != currentVendor && apiKey.value.isBlank() &&
                        selected.value.keysUrl != null
                    ) {
                        testOk.value = false
                        status.value = "Enter a key for " + selected.value.label + "."
                    } else {
                        // Set before launching so Save and Test stay disabled until aiCardSave
                        // clears it.
                        busy.value = true
                        scope.launch {
                            aiCardSave(
                                api, org, settings, selected.value, summary, baseUrl, apiKey,
                                data, loadError, testOk, status, busy,
                            )
                        }
                    }
                },
                enabled = canSave && !busy.value,
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("Save")
            }
            OutlinedButton(
                onClick = {
                    busy.value = true
                    testOk.value = null
                    status.value = "Calling the provider\u2026"
                    scope.launch { aiCardTest(api, org, testOk, status, busy) }
                },
                enabled = settings.summary != null && !busy.value,
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("Test")
            }
        }
        // The colour follows testOk: true for success, false for error, and null for neutral.
        if (status.value.isNotEmpty()) {
            Text(
                text = status.value,
                modifier = Modifier.padding(top = 8.dp),
                color = when (testOk.value) {
                    true -> MaterialTheme.colorScheme.primary
                    false -> MaterialTheme.colorScheme.error
                    null -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun aiCardSettings(state: MutableState<AiSettings?>) = state.value

private fun aiCardLoadError(error: MutableState<String?>) = error.value

private suspend fun aiCardLoad(
    api: Api,
    org: Org,
    settings: MutableState<AiSettings?>,
    error: MutableState<String?>,
) {
    // Clears the previous message first, so a successful retry hides it. A failed load leaves the
    // settings value untouched.
    error.value = null
    try {
        settings.value = api.orgAiSettings(org.id)
    } catch (_: Exception) {
        error.value = "Could not load the AI settings."
    }
}

/**
 * The vendor's first summary model always wins, and the stored model is used only when the vendor
 * lists none; with neither, this is the empty string. For example, summaryModels ["a", "b"] gives
 * "a" whatever model is saved.
 */
private fun modelFor(provider: AiProvider?, vendor: AiVendor) =
    vendor.summaryModels.firstOrNull() ?: provider?.model.orEmpty()

/** Vendor identity mark: a rounded monogram tile tinted per vendor. */
@Composable
private fun VendorMark(vendorId: String, size: Int = 42) {
    // Unknown vendor ids get the generic tile, so vendors added on the server still render.
    val (bg, fg, monogram) = when (vendorId) {
        "anthropic" -> Triple(
            MaterialTheme.colorScheme.tertiaryContainer,
            MaterialTheme.colorScheme.onTertiaryContainer,
            "An",
        )
        "openai" -> Triple(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.colorScheme.onSurface, "OA")
        "groq" -> Triple(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer, "GQ")
        "gemini" -> Triple(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer, "Gm")
        "custom" -> Triple(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.colorScheme.onSurface, "•••")
        else -> Triple(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.colorScheme.onSurface, "AI")
    }
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = monogram,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            color = fg,
        )
    }
}

/** The dropdown trigger — mark, vendor name, model sub-label, chevron. */
@Composable
private fun aiCardSelector(vendor: AiVendor) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VendorMark(vendor.id)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = vendor.label,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = if (vendor.id == "custom") "Your own endpoint" else modelLabel(vendor.summaryModels.firstOrNull().orEmpty()),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            imageVector = Icons.Rounded.ExpandMore,
            contentDescription = "Choose the AI provider",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Menu rows — a mark box, bold vendor + secondary model,
 *  a check on the selected row. */
@Composable
private fun aiCardMenu(
    vendors: List<AiVendor>,
    selected: MutableState<AiVendor>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    keyEditing: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
) {
    vendors.forEach { vendor ->
        val active = vendor.id == selected.value.id
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VendorMark(vendor.id, size = 34)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            vendor.label,
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Text(
                            text = if (vendor.id == "custom") "Your own endpoint" else modelLabel(vendor.summaryModels.firstOrNull().orEmpty()),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    if (active) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            },
            onClick = {
                val switched = vendor.id != selected.value.id
                selected.value = vendor
                baseUrl.value = vendor.baseUrl
                if (switched) {
                    // Switching vendor discards the typed key and opens the key field. Picking the
                    // same vendor again keeps the draft but still resets baseUrl to that vendor's
                    // default.
                    apiKey.value = ""
                    keyEditing.value = true
                }
                expanded.value = false
            },
        )
    }
}

private suspend fun aiCardSave(
    api: Api,
    org: Org,
    settings: AiSettings,
    selected: AiVendor,
    summary: AiProvider?,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    data: MutableState<AiSettings?>,
    error: MutableState<String?>,
    testOk: MutableState<Boolean?>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val effectiveBaseUrl = baseUrl.value.trim()
        val key = apiKey.value.trim()
        val (summaryKey, summaryModel) = when {
            selected.id != summary?.vendor && key.isNotEmpty() &&
                (effectiveBaseUrl != (summary?.baseUrl ?: selected.baseUrl)) ->
                key to modelFor(summary, selected)

            selected.id != summary?.vendor && key.isNotEmpty() ->
                key to modelFor(summary, selected)

            selected.id != summary?.vendor ->
                null to modelFor(summary, selected)

            key.isNotEmpty() && effectiveBaseUrl != (summary?.baseUrl ?: selected.baseUrl) ->
                key to modelFor(summary, selected)

            key.isNotEmpty() ->
                key to effectiveBaseUrl

            effectiveBaseUrl != (summary?.baseUrl ?: selected.baseUrl) ->
                apiKey.value to effectiveBaseUrl

            else ->
                apiKey.value to null
        }
        // baseUrl is always sent as the trimmed field value, and the transcription fields are
        // always null in this patch.
        api.saveOrgAiSettings(
            org.id,
            AiSettingsPatch(
                summary = summaryKey,
                transcription = null,
                summaryModel = summaryModel,
                transcriptionModel = null,
                baseUrl = effectiveBaseUrl,
            ),
        )
        // Reloading replaces data, which resets every remember(settings) value in the card.
        data.value = api.orgAiSettings(org.id)
        apiKey.value = ""
        status.value = "Saved, and tested."
        testOk.value = true
        error.value = null
    } catch (caught: Exception) {
        testOk.value = false
        error.value = caught.message ?: caught.toString()
    } finally {
        // Runs on success and failure alike, so the buttons are always re-enabled.
        busy.value = false
    }
}

private suspend fun aiCardTest(
    api: Api,
    org: Org,
    testOk: MutableState<Boolean?>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = api.testOrgAiSettings(org.id, null)
        // A missing or non-Boolean "ok" counts as a failure.
        val ok = result["ok"] as? Boolean ?: false
        testOk.value = ok
        status.value = if (ok) "Works. Summaries will be generated with it." else "The provider did not answer."
    } catch (_: Exception) {
        testOk.value = false
        status.value = "Could not reach the provider."
    } finally {
        busy.value = false
    }
}
