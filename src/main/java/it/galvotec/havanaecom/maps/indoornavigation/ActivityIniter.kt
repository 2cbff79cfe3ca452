/*
 * Starts the QuadaRix SDK with an API key and builds receiver lambdas that put one fragment, under
 * a tag, into a container.
 */
package it.galvotec.havanaecom.maps.indoornavigation

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.quadarix.core.QuadaRix

/**
 * Passes the application context, not the Activity, to QuadaRix.load.
 */
fun Activity.initMapsPeople(apiKey: String) {
    QuadaRix.load(applicationContext, apiKey, null)
}

/**
 * The container id is not fixed here; it arrives when the lambda runs on a transaction.
 */
fun getCommitFunction(fragment: Fragment, tag: String): FragmentTransaction.(Int) -> Unit =
    { i ->
        replace(i, fragment, tag)
    }
