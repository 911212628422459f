/*
 * Switches a video's sharing on or off through the api, then reloads the shares and clears the
 * busy flag.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Share

internal suspend fun shareToggle(
    on: Boolean,
    api: Api,
    videoId: String,
    share: Share?,
    shares: MutableState<List<Share>?>,
    busy: MutableState<Boolean>,
) {
    // Failures are ignored; the share list is reloaded either way.
    runCatching {
        // Turning off with a null share makes no call, so only the reload follows.
        if (on) api.createShare(videoId, false)
        else if (share != null) api.revokeShare(share.id)
    }
    shareSheetLoad(api, videoId, shares)
    busy.value = false
}
