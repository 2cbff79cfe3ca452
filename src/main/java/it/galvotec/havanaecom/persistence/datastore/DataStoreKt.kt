package it.galvotec.havanaecom.persistence.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import it.galvotec.havanaecom.model.persistance.WebViewDataSerializer
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import it.galvotec.havanaecom.model.ui.webview.BottomBarStructDataSerializer

/**
 * Datastores saving the bottom bar structure and the web view data in JSON files.
 * */

val Context.dataStoreBottomBar : DataStore<BottomBarStruct> by dataStore(
    fileName = "bottom_bar.json",
    serializer = BottomBarStructDataSerializer
)

/**
 * Each file name must belong to exactly one delegate. The dataStore delegate keeps the file under
 * filesDir/datastore/.
 */
val Context.dataStoreWebView : DataStore<Map<String, String>> by dataStore(
    fileName = "webview.json",
    serializer = WebViewDataSerializer
)
