package it.galvotec.havanaecom.data.coroutines

import kotlinx.coroutines.flow.SharingStarted

/**
 * Sharing that stays active while there are subscribers and for 5 seconds after the last one
 * leaves, so a UI that unsubscribes and subscribes again around a configuration change, while its
 * ViewModel is retained, finds the upstream still running instead of restarting it.
 */
object WhileSubscribedOrRetained : SharingStarted by SharingStarted.WhileSubscribed(5_000)
