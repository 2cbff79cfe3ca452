/*
 * Hilt module that gives the app one shared Ktor HttpClient on the Android engine, built with the
 * injected Json so request and response bodies follow its settings, and logging to Logcat.
 */
package it.galvotec.havanaecom.network.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.ANDROID
import io.ktor.client.plugins.logging.Logger
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Singleton
    @Provides
    fun provideHttpClient(serialization: Json): HttpClient {
        return HttpClient(Android) {
            engine {
                // Both timeouts are in milliseconds, so each is 100 seconds.
                connectTimeout = 100_000
                socketTimeout = 100_000
            }
            install(ContentNegotiation) {
                json(serialization)
            }
            install(Logging) {
                logger = Logger.ANDROID
                // INFO logs only the request line and response status, never headers or bodies.
                level = LogLevel.INFO
            }
        }
    }
}
