/*
 * Turns a relative page path into a full WebView address, using offline folders or a language
 * prefix.
 */
package it.galvotec.havanaecom.web.utils

import android.content.Context
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.persistence.file.isWebViewZipLocalExist
import java.util.Locale

fun String.toWebViewUrl(appConfig: AppConfig, context: Context): String {
        // WebView URL
        val loc = if (Locale.getDefault() == Locale.ITALY) "it" else "en"
        if(appConfig.isOffline)
            return if (context.isWebViewZipLocalExist()) appConfig.baseURL + "/file/" + this else appConfig.baseURL + "/assets/" + this
        return appConfig.baseURL + "/" + loc + "/" + this
    }
