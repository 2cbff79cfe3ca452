/*
 * Hosts the app's Compose UI. havanaEcomOnCreate first starts the indoor-map library with the key
 * from string resources. It then sets a tree made of a Material theme, the system UI controller
 * and the local providers. Inside those sits a BootstrapUI, given appConfig and a full-screen
 * splash image as its bootstrap content. Its main content provides the indoor map and the
 * navigation graph, driven by the injected navigator.
 */
package it.lorrania.mgw.presentation.main

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import it.galvotec.havanaecom.dashboard.R as DashboardR
import it.galvotec.havanaecom.designsystem.component.BootstrapUI
import it.galvotec.havanaecom.designsystem.component.HavanaEcomLocalProviders
import it.galvotec.havanaecom.designsystem.component.HavanaEcomSystemUIController
import it.galvotec.havanaecom.designsystem.component.ProvideMapsIndoor
import it.galvotec.havanaecom.destination.navigation.Navigation
import it.galvotec.havanaecom.maps.indoornavigation.initMapsPeople
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.lorrania.mgw.R
import it.lorrania.mgw.presentation.connectionlost.ConnectionLostActivity
import javax.inject.Inject

/**
 * The app's only screen host: the navigation graph, starting at the dashboard.
 */
class MainActivity : Hilt_MainActivity() {

    /**
     * Filled in by the injector during ComponentActivity's onCreate, through Hilt_MainActivity's
     * listener. Reading it before then throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appComposeNavigator: AppComposeNavigator

    /**
     * A new Intent is built on every read, and it always targets ConnectionLostActivity.
     */
    override val notConnectionIntent: Intent?
        get() = Intent(this, ConnectionLostActivity::class.java)

    override fun havanaEcomOnCreate(savedInstanceState: Bundle?) {
        // The indoor map's solution loads from the start, so the map opens on loaded data.
        initMapsPeople(getString(R.string.mapspeople_key))
        setContent {
            MaterialTheme {
                HavanaEcomSystemUIController()
                HavanaEcomLocalProviders(preferences, appConfig, packageName, R.drawable.icona) {
                    BootstrapUI(
                        appConfig = appConfig,
                        bootstrapUI = {
                            Image(
                                painter = painterResource(DashboardR.drawable.splash_381x677px_logo),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    ) {
                        // The mapspeople key here is the same resource given to initMapsPeople. If
                        // the activity was started without the url extra, getStringExtra returns
                        // null, and Navigation gets a null url.
                        ProvideMapsIndoor(getString(R.string.mapbox_key), getString(R.string.mapspeople_key), this@MainActivity) {
                            // A tapped notification's "url" reaches the dashboard as its default argument.
                            Navigation(composeNavigator = appComposeNavigator, url = intent.getStringExtra(EXTRA_URL))
                        }
                    }
                }
            }
        }
    }
}
