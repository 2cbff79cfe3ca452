package it.galvotec.havanaecom.model.di

import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import it.galvotec.havanaecom.model.sp.spName
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.model.system.config.AppConfigInstance
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * App-wide bindings: the Json used for every body and config, the config holder, a snapshot of the
 * config, the app's SharedPreferences and its version name.
 */
@Module
@InstallIn(SingletonComponent::class)
object Application {

    /**
     * Unknown keys are skipped, so the server may send more than the DTOs declare.
     */
    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    /**
     * One instance, so the config fetched by the Application is the one read afterwards.
     */
    @Provides
    @Singleton
    fun provideAppConfigInstance(@ApplicationContext context: Context, json: Json) =
        AppConfigInstance(context, json)

    @Provides
    fun provideAppConfig(config: AppConfigInstance): AppConfig = config.config

    @Provides
    @Singleton
    fun providePreferences(@ApplicationContext context: Context): SharedPreferences =
        context.getSharedPreferences(spName, Context.MODE_PRIVATE)

    @Provides
    fun provideVersion(@ApplicationContext context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
