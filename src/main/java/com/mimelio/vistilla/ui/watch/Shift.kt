package com.mimelio.vistilla.ui.watch

class Shift {
    /**
     * Until reassigned, maps every input to zero, so nothing shifts.
     */
    var value: (Float) -> Float = { 0f }
}
