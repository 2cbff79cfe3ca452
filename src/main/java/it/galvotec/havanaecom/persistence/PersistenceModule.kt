/*
 * Registers Hilt singleton providers for the file manager and the two DataStores, so every
 * injection point shares one instance for the app process.
 */
package it.galvotec.havanaecom.persistence

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import it.galvotec.havanaecom.persistence.datastore.dataStoreBottomBar
import it.galvotec.havanaecom.persistence.datastore.dataStoreWebView
import it.galvotec.havanaecom.persistence.file.FileManager
import javax.inject.Singleton

/**
 * Module used by hilt to inject dependencies in the various components of the app.
 * Used to inject the datastores and the file manager
 */
@Module
@InstallIn(SingletonComponent::class)
object PersistenceModule {

    /**
     * FileManager is built from the Application, so all its files live under that application's
     * filesDir.
     */
    @Provides
    @Singleton
    fun provideFileManager(
        application: Application
    ) = FileManager(application)

    /**
     * The application context is used so the DataStore is tied to the app's lifetime rather than
     * to any activity.
     */
    @Provides
    @Singleton
    fun provideBottomBarStructDataStore(
        @ApplicationContext appContext: Context
    ): DataStore<BottomBarStruct> = appContext.dataStoreBottomBar


    /**
     * Same pattern as the bottom bar store, for the web view's string-to-string map.
     */
    @Provides
    @Singleton
    fun provideWebViewDataDataStore(
        @ApplicationContext appContext: Context
    ): DataStore<Map<String, String>> = appContext.dataStoreWebView

}
