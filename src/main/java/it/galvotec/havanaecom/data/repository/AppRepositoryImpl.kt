/*
 * Repository that serves the app's remote and local data. Maps requests and photo uploads go
 * through the Ktor client, and their outcomes come back as cold Flows of Result; exceptions are
 * caught, reported to Crashlytics and emitted as failures instead of being thrown. Bottom-bar
 * configurations are decoded from JSON; when saved, their icons are downloaded and the
 * configuration is persisted in a DataStore. File downloads are cached through FileManager, and a
 * web content archive is downloaded, extracted and patched. The shared SharedPreferences supplies
 * the session ID to the network helpers, and a second DataStore holds string key-value pairs for
 * the web view.
 */
package it.galvotec.havanaecom.data.repository

import android.app.Application
import android.content.SharedPreferences

import androidx.datastore.core.DataStore

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import io.ktor.client.HttpClient
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText

import it.galvotec.havanaecom.data.R
import it.galvotec.havanaecom.model.dto.MapsDTO
import it.galvotec.havanaecom.model.errors.AndroidLocalizedException
import it.galvotec.havanaecom.model.log.log
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.state.DownloadFileState
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import it.galvotec.havanaecom.model.utility.zip.UnzipUtils
import it.galvotec.havanaecom.network.R as NetworkR
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.service.simpleDownloadFile
import it.galvotec.havanaecom.network.service.maps
import it.galvotec.havanaecom.network.service.uploadPhoto as uploadPhotoApi
import it.galvotec.havanaecom.persistence.file.FileManager
import it.galvotec.havanaecom.persistence.file.clearWebViewLocalZipFile
import it.galvotec.havanaecom.persistence.file.createTmpFile
import it.galvotec.havanaecom.persistence.file.getIndexHTML
import it.galvotec.havanaecom.persistence.file.getWebViewZipLocalFile
import it.galvotec.havanaecom.persistence.file.urlToFileName

import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AppRepositoryImpl @Inject constructor(
    private val appConfig: AppConfig,
    private val client: HttpClient,
    private val sp: SharedPreferences,
    private val dataStoreBottomBar: DataStore<BottomBarStruct>,
    private val dataStoreWebViewData: DataStore<Map<String, String>>,
    private val fileManager: FileManager,
    private val json: Json,
    private val context: Application
) : AppRepository {

    /**
     * An unsuccessful response or a missing data payload becomes a failure. That failure carries
     * the server message when there is one, and otherwise a localized generic error that differs
     * between the two cases. Only a successful response with data yields success.
     * flowOn(Dispatchers.IO) runs the request, and the catch below, off the caller's dispatcher.
     */
    override fun getMaps(): Flow<Result<MapsDTO.Data>> = flow {
        val resDTO = client.maps(appConfig.api.maps, appConfig.baseURL, sp)
        when {
            !resDTO.success -> {
                if (resDTO.message != null) {
                    emit(Result.failure(Throwable(resDTO.message)))
                } else {
                    emit(Result.failure(AndroidLocalizedException(NetworkR.string.network_general_error)))
                }
            }
            resDTO.data == null -> {
                if (resDTO.message != null) {
                    emit(Result.failure(Throwable(resDTO.message)))
                } else {
                    emit(Result.failure(AndroidLocalizedException(NetworkR.string.network_general_error_data)))
                }
            }
            else -> {
                // The not-null assertion holds because the previous branch has already handled
                // null data.
                emit(Result.success(resDTO.data!!))
            }
        }
    }.catch {
        // catch only sees exceptions thrown upstream, so the flow ends with a single failure
        // instead of throwing to the collector.
        it.printStackTrace()
        Firebase.crashlytics.recordException(it)
        emit(Result.failure(it))
    }.flowOn(Dispatchers.IO)

    /**
     * Unlike getMaps, no data payload is checked: any response whose success flag is set yields
     * Result.success(Unit).
     */
    override fun uploadPhoto(file: File): Flow<Result<Unit>> = flow {
        val resDTO = client.uploadPhotoApi(appConfig.api.uploadImage, appConfig.baseURL, sp, file)
        when {
            !resDTO.success -> {
                if (resDTO.message != null) {
                    emit(Result.failure(Throwable(resDTO.message)))
                } else {
                    emit(Result.failure(AndroidLocalizedException(NetworkR.string.network_general_error)))
                }
            }
            else -> {
                emit(Result.success(Unit))
            }
        }
    }.catch {
        it.printStackTrace()
        Firebase.crashlytics.recordException(it)
        emit(Result.failure(it))
    }.flowOn(Dispatchers.IO)

    override fun loadBottomBar(): Flow<BottomBarStruct> = dataStoreBottomBar.data

    /**
     * Decoding only; nothing is downloaded or persisted. Each button gets a bundled drawable
     * chosen by its jEvent string, so a jEvent of "mappa" gets R.drawable.mappa. An unrecognised
     * event is logged and falls back to R.drawable.vuoto rather than failing.
     */
    override fun decodeBottomBar(jsonBottomBarStruct: String): BottomBarStruct {
        val bottomBarStruct = json.decodeFromString<BottomBarStruct>(jsonBottomBarStruct)
        bottomBarStruct.buttons.forEach { button ->
            button.localImage = when (button.jEvent) {
                "myfair" -> R.drawable.myfair
                "my-stand" -> R.drawable.my_stand
                "eventi" -> R.drawable.eventi
                "mappa" -> R.drawable.mappa
                "home" -> R.drawable.home
                "login" -> R.drawable.login
                "espositori" -> R.drawable.espositori
                "networking" -> R.drawable.networking
                "qrcode" -> R.drawable.qrcode
                "agenda" -> R.drawable.agenda
                "contatti_ricevuti" -> R.drawable.contatti_ricevuti
                else -> {
                    "No icon found: ${button.jEvent}".log("bottom")
                    R.drawable.vuoto
                }
            }
        }
        return bottomBarStruct
    }

    /**
     * Icons are downloaded one button at a time into the file each button chooses, and the file
     * name is recorded on the button before anything is persisted. A download exception is not
     * caught here, so it reaches the caller before the DataStore is touched. Only failures of the
     * DataStore write are swallowed and reported, and the decoded structure is returned even then.
     */
    override suspend fun saveBottomBar(jsonBottomBarStruct: String): BottomBarStruct {
        val bottomBarStruct = json.decodeFromString<BottomBarStruct>(jsonBottomBarStruct)
        bottomBarStruct.buttons.forEach { button ->
            val file = button.getFileToSaveIcon(context)
            client.simpleDownloadFile(sp, button.iconUrl, file)
            button.iconLocalFileName = file.name
        }
        try {
            // copy keeps any other fields of the stored value and replaces just these four.
            dataStoreBottomBar.updateData {
                it.copy(
                    type = bottomBarStruct.type,
                    home = bottomBarStruct.home,
                    floatingID = bottomBarStruct.floatingID,
                    buttons = bottomBarStruct.buttons
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Firebase.crashlytics.recordException(e)
        }
        return bottomBarStruct
    }

    override fun clearSessionID() {
        sp.sessionID = null
    }

    /**
     * If a file already exists for the name derived from the URL, it is emitted as Success
     * straight away, with no Start. Otherwise the flow emits Start, downloads, then emits Success.
     * checkSession is forwarded to FileManager for both the lookup and the choice of target.
     */
    override fun downloadFile(url: String, checkSession: Boolean): Flow<DownloadFileState> = flow {
        val file = fileManager.checkIfFileExist(url.urlToFileName(), checkSession)
        if (file != null) {
            // return cached file
            emit(DownloadFileState.Success(file))
            return@flow
        }
        val downloadTarget = fileManager.getFileToSave(url.urlToFileName(), checkSession)
        emit(DownloadFileState.Start)
        try {
            client.simpleDownloadFile(sp, url, downloadTarget)
        } catch (e: Exception) {
            // The file made for it is removed, so a later call doesn't find it as cached.
            downloadTarget.delete()
            throw e
        }
        emit(DownloadFileState.Success(downloadTarget))
    }.catch {
        it.printStackTrace()
        Firebase.crashlytics.recordException(it)
        // A null exception message becomes an empty string, so Error always carries a non-null
        // value.
        emit(DownloadFileState.Error(it.message ?: ""))
    }

    /**
     * Sends a POST with the stored session ID under the header name sessionid and returns the body
     * as text. Unlike the Flow methods, exceptions propagate to the caller.
     */
    override suspend fun downloadWebContent(url: String): String {
        val response = client.post(url) {
            headers {
                sessionID(sp.sessionID, "sessionid")
            }
        }
        return response.bodyAsText()
    }

    override suspend fun updateZip(url: String): Boolean {
        // The archive is downloaded to a temporary file first, so a failed download keeps the old
        // local copy; that is cleared only then, and the new archive is extracted into the web
        // view zip location. If clearing fails, or on any download or unzip error, the result is
        // false. The temporary file is deleted in every case.
        val newTmpZip = context.createTmpFile("zip_tmp")
        try {
            client.simpleDownloadFile(sp, url, newTmpZip)
            if (context.clearWebViewLocalZipFile()) {
                val zipFile = context.getWebViewZipLocalFile()

                UnzipUtils.unzip(newTmpZip, zipFile.path, {})

                val indexHtml = context.getIndexHTML()
                indexHtml?.apply {
                    // Every {{host}} placeholder in the extracted index.html is replaced with
                    // /file/ in place; this is skipped when getIndexHTML returns null.
                    writeText(readText().replace("{{host}}", "/file/"))
                }
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Firebase.crashlytics.recordException(e)
        } finally {
            newTmpZip.delete()
        }
        return false
    }

    /**
     * The stored map is copied, the key is added or overwritten, and the copy is written back
     * through updateData, which serialises concurrent updates.
     */
    override suspend fun setValueForWebView(key: String, value: String) {
        dataStoreWebViewData.updateData {
            it.toMutableMap().apply {
                put(key, value)
            }
        }
    }

    override suspend fun getValueForWebView(key: String): String? {
        // DataStore's data flow never completes, so read the current value
        val data = dataStoreWebViewData.data.first()
        // Returns null when the key has never been set.
        return data[key]
    }
}
