/*
 * Suspends while passing the video's id and the chosen collection's id to moveToCollection, the
 * same call used with null to clear.
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Video

suspend fun moveVideoToCollection(api: Api, video: Video, collection: Collection) {
    api.moveToCollection(video.id, collection.id)
}
