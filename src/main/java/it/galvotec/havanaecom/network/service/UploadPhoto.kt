/*
 * Sends one file to the configured upload endpoint as a multipart POST, adds session headers built
 * from shared preferences, and decodes the reply into an UploadPhoto DTO. The path, the part name
 * and the content type all come from the config object.
 */
package it.galvotec.havanaecom.network.service

import android.content.SharedPreferences

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.client.request.headers

import it.galvotec.havanaecom.model.dto.UploadPhoto
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.UploadImageApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

import java.io.File

suspend fun HttpClient.uploadPhoto(config: UploadImageApiConfig, baseURL: String, sp: SharedPreferences,
                                   file: File): UploadPhoto {
    val url = config.url.toAPIUrl(baseURL)
    val formData = formData {
        // The whole file is read into memory at once, so large files cost a matching amount of
        // heap; the part's key is config.file.
        append(config.file, file.readBytes(), Headers.build {
            append(HttpHeaders.ContentType, config.fileContentType)
            // File.name is only the last path segment, so the directory layout is never sent.
            append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
        })
    }
    return this.post {
        headers {
            sessionID(sp.sessionID, config.sessionID)
        }
        setBody(MultiPartFormDataContent(formData))
        url(url)
    }.body()
}
