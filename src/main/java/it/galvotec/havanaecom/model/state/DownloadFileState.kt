/*
 * Models a file download as a closed set of states: started, not logged in, a Float progress, a
 * finished file, or an error message.
 */
package it.galvotec.havanaecom.model.state

import java.io.File

sealed class DownloadFileState {
    data object Start : DownloadFileState()
    data object NoLogin : DownloadFileState()
    data class Progress(val progress: Float) : DownloadFileState()
    data class Success(val file: File) : DownloadFileState()
    data class Error(val message:String) : DownloadFileState()
}
