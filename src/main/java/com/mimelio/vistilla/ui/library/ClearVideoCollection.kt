/*
 * Suspends while passing the video's id and a null collection id to moveToCollection.
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Video

suspend fun clearVideoCollection(api: Api, video: Video) {
    api.moveToCollection(video.id, null)
}
