/*
 * A base Application that, on creation, asks its subclass for a remote config name and, if one is
 * returned, has the injected config instance fetch it on a main-dispatcher coroutine.
 */
package it.galvotec.havanaecom.model.system

import android.app.Application

import it.galvotec.havanaecom.model.system.config.AppConfigInstance

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class HavanaApplication : Application() {

  @Inject
  lateinit var appConfigInstance: AppConfigInstance

  /**
   * With SupervisorJob, a failing child coroutine does not cancel its siblings.
   */
  private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  override fun onCreate() {
    super.onCreate()
    applicationScope.launch {
      getRemoteAppConfigName()?.let {
        appConfigInstance.fetchConfigFromWeb(it)
      }
    }

  }

  override fun onLowMemory() {
    super.onLowMemory()
    // Cancelling stops a pending fetch, and the scope cannot launch again afterwards.
    applicationScope.cancel()
  }

  abstract fun getRemoteAppConfigName(): String?
}
