/*
 * Page load phases: not started, in progress with a progress value, and done.
 */
package it.galvotec.havanaecom.web.view

sealed class LoadingState {
  data object Initializing : LoadingState()
  data class Loading(val progress: Float) : LoadingState()
  data object Finished : LoadingState()
}
