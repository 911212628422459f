/*
 * Stacks two floating action buttons against the end edge. The small one runs the upload flow
 * through LibraryUploadClick with the notify and pick launchers. The large circular Coral one
 * calls openRecord. Nothing is drawn when canUpload is false.
 */
package com.mimelio.vistilla.ui.library

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.theme.Coral

/** Video upload and record buttons, shown only when uploading is allowed. */
@Composable
fun UploadButtons(
    canUpload: Boolean,
    notify: ManagedActivityResultLauncher<String, Boolean>,
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    openRecord: () -> Unit,
) {
    // The early return drops the whole column, including its "make" tour spot.
    if (!canUpload) return

    // End alignment lines the small button up with the large one's edge, with 12.dp between them.
    Column(
        modifier = Modifier.tourSpot("make"),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SmallFloatingActionButton(
            onClick = remember(notify, pick) { LibraryUploadClick(notify = notify, pick = pick) },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        ) { libraryScreenAddIcon() }

        FloatingActionButton(
            onClick = openRecord,
            shape = CircleShape,
            containerColor = Coral,
            contentColor = Color.White,
        ) { libraryScreenRecordIcon() }
    }
}
