/*
 * Includes the app's shared preferences file in Android's backup and restore.
 */
package it.galvotec.havanaecom.model.service

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper
import it.galvotec.havanaecom.model.sp.spName

class SPBackupAgent : BackupAgentHelper() {
    override fun onCreate() {
        super.onCreate()
        // The key only labels this backup entry; the whole spName file is saved, not just the
        // session id.
        addHelper("session_id", SharedPreferencesBackupHelper(this, spName))
    }
}
