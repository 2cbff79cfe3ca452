package it.lorrania.mgw

import it.galvotec.havanaecom.model.system.HavanaApplication

/**
 * The app's Application: its injection comes from [Hilt_MGWApplication].
 */
class MGWApplication : Hilt_MGWApplication() {

    /**
     * The remote config is published under the app's name.
     */
    override fun getRemoteAppConfigName(): String? = "mgw"
}
