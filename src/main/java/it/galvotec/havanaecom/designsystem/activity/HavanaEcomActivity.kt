/*
 * Base activity for the app's screens. On create it locks portrait, draws edge to edge, disables
 * back, creates a high-importance notification channel and stores the Firebase messaging token in
 * preferences, then hands off to havanaEcomOnCreate. While started it listens for connectivity
 * broadcasts and opens the subclass's notConnectionIntent when the network drops outside offline
 * mode. It also requests location, camera and, on Android 13+, notification permissions.
 * Subclasses supply that intent and their own setup.
 */
package it.galvotec.havanaecom.designsystem.activity

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import com.google.firebase.messaging.FirebaseMessaging
import it.galvotec.havanaecom.designsystem.R
import it.galvotec.havanaecom.model.log.log
import it.galvotec.havanaecom.model.sp.notificationToken
import it.galvotec.havanaecom.model.system.config.AppConfig
import javax.inject.Inject

@Suppress("DEPRECATION")
abstract class HavanaEcomActivity : ComponentActivity() {

    /**
     * Read by the connectivity receiver; the protected setter lets only subclasses replace it.
     */
    @Inject
    lateinit var appConfig: AppConfig
        protected set

    @Inject
    lateinit var preferences: SharedPreferences
        protected set

    /**
     * Registered at construction because the Activity Result API requires it before the activity
     * starts; the empty callback ignores which permissions were granted.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    /**
     * Screen opened when connectivity is lost; null turns the redirect off.
     */
    abstract val notConnectionIntent: Intent?

    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Redirects only when the broadcast reports no connectivity at all and offline mode is
            // off.
            if (!appConfig.isOffline && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                notConnectionIntent?.let { context.startActivity(it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        notificationToken()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { notificationManager ->
                // The channel MessagingService posts on: its id is default_notification_channel_id.
                val channelId = getString(R.string.default_notification_channel_id)
                // Channel name equals its id; re-creating it on each onCreate keeps the existing
                // channel.
                val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // disable the back button
            }
        })
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        intent.extras.log("EXTRA")
        intent.extras?.getString(EXTRA_URL).log("EXTRA_URL")
        // Runs last, so subclasses find the window, channel and back handling already configured.
        havanaEcomOnCreate(savedInstanceState)
    }

    abstract fun havanaEcomOnCreate(savedInstanceState: Bundle?)

    override fun onStart() {
        super.onStart()
        // Paired with unregisterReceiver in onStop, so the receiver is live only while started.
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        val permArray = mutableListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
        )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permArray.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Asked on every start; permissions already granted return without a dialog.
        requestPermissionLauncher.launch(permArray.toTypedArray())
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    private fun notificationToken() {
        // Get token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure the stored token stays unchanged.
                Log.w("HavanaEcomActivity", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            preferences.notificationToken = task.result
        }
    }

    companion object {
        /**
         * Intent extra key; its value is only logged here.
         */
        const val EXTRA_URL = "url"
    }

}
