/*
 * Sends a POST with the stored session ID in a header and saves the response bytes to a file. One
 * function returns a flow of Start, progress fractions and Success, and turns a failure in the
 * request or write into a single Error state; the other only logs progress and lets exceptions
 * reach the caller.
 */
package it.galvotec.havanaecom.network.service

import android.content.SharedPreferences
import android.util.Log

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse

import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.state.DownloadFileState
import it.galvotec.havanaecom.network.sessionID

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow

/**
 * Cold flow: nothing is requested until collected, and Start is always emitted before any
 * Progress. Progress comes from the coroutine that reads the body, so the states are sent
 * through a channel flow.
 */
suspend fun HttpClient.downloadFile(sp: SharedPreferences, url: String, file: File) : Flow<DownloadFileState> = channelFlow {
    send(DownloadFileState.Start)
    val response: HttpResponse = this@downloadFile.post(url) {
        headers {
            sessionID(sp.sessionID, "sessionid")
        }
        // The fraction is bytes so far over total length, so 512 of 2048 bytes sends
        // Progress(0.25).
        onDownload { bytesSentTotal, contentLength ->
            send(DownloadFileState.Progress(bytesSentTotal / contentLength.toFloat()))
            Log.v("Download File", "Received $bytesSentTotal bytes from $contentLength")
        }
    }

    // The whole body is held in memory before writeBytes replaces any earlier contents of the
    // file.
    val bytes = response.body<ByteArray>()
    file.writeBytes(bytes)
    Log.v("Download File", "A file saved to ${file.path}")
    // Success is sent only after the file has been written.
    send(DownloadFileState.Success(file))
}.catch {
    it.printStackTrace()
    // A null message becomes an empty string, and the flow ends after this Error.
    emit(DownloadFileState.Error(it.message ?: ""))
}

/**
 * Same request as downloadFile, but it emits no states and catches nothing.
 */
suspend fun HttpClient.simpleDownloadFile(sp: SharedPreferences, url: String, file: File) {
    val response: HttpResponse = post(url) {
        headers {
            sessionID(sp.sessionID, "sessionid")
        }
        onDownload { bytesSentTotal, contentLength ->
            Log.v("Download File", "Received $bytesSentTotal bytes from $contentLength")
        }
    }
    val bytes = response.body<ByteArray>()
    file.writeBytes(bytes)
}
