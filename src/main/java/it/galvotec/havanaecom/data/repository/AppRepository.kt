/*
 * Declares the app's general data operations. Network transfers (file download, photo upload,
 * maps, zip update) return Flows of state or Result values. Web-view key-value storage, web
 * content download and bottom-bar saving are suspend calls. The bottom bar can be observed as a
 * Flow or decoded from JSON synchronously.
 */
package it.galvotec.havanaecom.data.repository

import it.galvotec.havanaecom.model.dto.MapsDTO
import it.galvotec.havanaecom.model.state.DownloadFileState
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import java.io.File
import kotlinx.coroutines.flow.Flow

interface AppRepository {

    fun downloadFile(url: String, checkSession: Boolean): Flow<DownloadFileState>

    fun uploadPhoto(file: File): Flow<Result<Unit>>

    fun getMaps(): Flow<Result<MapsDTO.Data>>

    suspend fun setValueForWebView(key: String, value: String)

    suspend fun getValueForWebView(key : String): String?

    suspend fun downloadWebContent(url: String): String

    suspend fun updateZip(url: String): Boolean

    fun clearSessionID()

    fun loadBottomBar(): Flow<BottomBarStruct>

    suspend fun saveBottomBar(jsonBottomBarStruct: String): BottomBarStruct?

    fun decodeBottomBar(jsonBottomBarStruct: String): BottomBarStruct

}
