package com.mimelio.vistilla.data

/** The explicit `ctas` list when present, otherwise the single `cta` (if any). */
val Video.links: List<Cta>
  get() {
    // A present but empty ctas list still wins, so cta is ignored.
    return this.ctas ?: listOfNotNull(cta)
  }
