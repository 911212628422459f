package com.mimelio.vistilla.ui.i18n

import com.mimelio.vistilla.VistillaApp

/**
 * Words looked up by key, as `Text.get("ui.settings.docs")`: each key is a string resource named
 * after it, its dots written as underscores (res/values/settings_strings.xml).
 */
object Text {
    fun get(key: String): String {
        val app = VistillaApp.instance
        return app.getString(app.resources.getIdentifier(key.replace('.', '_'), "string", app.packageName))
    }
}
