package it.galvotec.havanaecom.persistence.file

import android.app.Application
import java.io.File

/**
 * class for managing every file saved in internal directory
 *
 * @property application the application containing the data to init the manager
 */
class FileManager(private val application: Application) {

    /**
     * Relative to filesDir. Only the "login" directory is wiped by clearOnLogout; files under
     * "no-login" survive logout.
     */
    private val dirNeedLogin = "login"
    private val dirDoNotNeedLogin = "no-login"

    /**
     * function to create files in the correct category:
     * - login needed, the file is in directory 'login'
     * - login not needed, the file is in directory 'no-login'
     *
     * @param fileName name of the file to save
     * @param needLogin boolean saying if the file to save is for a
     * user with login already done in tha app
     *
     * @return file created in the correct directory
     */
    fun getFileToSave(fileName: String, needLogin: Boolean) : File {
        // fileName must be a plain name. mkdir creates only the category directory, so a nested
        // path makes createNewFile throw IOException.
        return if (needLogin) {
            val needLoginDir = File(application.filesDir, dirNeedLogin)
            if (!needLoginDir.exists())
                needLoginDir.mkdir()
            File(application.filesDir, "$dirNeedLogin/$fileName")
                .also {
                    // An existing file is returned as is, with its content kept.
                    if (!it.exists())
                        it.createNewFile()
                }
        } else {
            val dirNoNeedLogin = File(application.filesDir, dirDoNotNeedLogin)
            if (!dirNoNeedLogin.exists())
                dirNoNeedLogin.mkdir()
            File(application.filesDir, "$dirDoNotNeedLogin/$fileName")
                .also {
                    if (!it.exists())
                        it.createNewFile()
                }
        }
    }

    /**
     * function to look for a file with given path
     *
     * @param filePath path of the file to check
     * @param checkSession boolean telling, if true, to look for need login dir,
     * for not need login dir if false or by directly point the the file name in
     * the files dir if the param is null
     *
     * @return the file to look for if it exist and it is readable and writable, null otherwise
     */
    fun checkIfFileExist(filePath: String, checkSession: Boolean? = null) : File? {
        // Example: ("a.pdf", true) looks up filesDir/login/a.pdf, while a null checkSession looks
        // up filesDir/a.pdf.
        File(
            application.filesDir, when (checkSession) {
                true -> "$dirNeedLogin/$filePath"
                false -> "$dirDoNotNeedLogin/$filePath"
                else -> filePath
            }
        ).also {
            // A file that exists but can't be both read and written also gives null.
            return if (it.exists() && it.canRead() && it.canWrite())
                it
            else
                null
        }
    }

    /**
     * function to clear file on logout
     */
    fun clearOnLogout() {
        // The result of deleteRecursively is ignored, so a partial delete goes unreported.
        File(application.filesDir, dirNeedLogin).deleteRecursively()
    }
}
