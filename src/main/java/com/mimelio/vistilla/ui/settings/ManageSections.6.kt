package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.AiSettings
import com.mimelio.vistilla.data.AiVendor
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.ui.i18n.Text

/** Loads the org's AI settings into [settings] and clears [error]; on failure stores the message in [error]. */
private suspend fun loadAiCard(api: Api, org: Org, settings: MutableState<AiSettings?>, error: MutableState<String?>) {
    runCatching { api.aiSettings(org.id) }
        .onSuccess { settings.value = it; error.value = null }
        .onFailure { error.value = it.message }
}

/** Transcription model for [v]: null when it can't transcribe, otherwise [model] if it is supported,
 *  else the vendor's first transcription model (falling back to [model] when there is none). */
private fun speechModel(v: AiVendor, model: String) = when {
    // Checked first, so a vendor that can't transcribe yields null even when its list contains the
    // model.
    !v.canTranscribe -> null
    model in v.transcriptionModels -> model
    else -> v.transcriptionModels.firstOrNull() ?: model
}

/**
 * Splits on hyphens, uppercases each word's first character and spells "gpt" as "GPT", so
 * "gpt-4o-mini" becomes "GPT 4o Mini".
 */
private fun modelLabel(id: String) =
    id.split("-").joinToString(" ") { w -> if (w == "gpt") "GPT" else w.replaceFirstChar { it.uppercase() } }

@Composable private fun Tag(text: String) {
    // The Int argument is a percentage, so 50 rounds the ends fully into a pill.
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
    }
}
