/*
 * Closed set of library filters: two fixed choices and one holding a Collection.
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Collection

sealed interface Filter {
    data object Mine : Filter
    data object All : Filter
    data class In(val collection: Collection) : Filter
}
