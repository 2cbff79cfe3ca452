/*
 * Builds AppRepositoryImpl objects for Dagger from eight injected dependencies. The factory holds
 * one Provider for each constructor argument. Each get() call asks every provider for a value and
 * hands them all to newInstance, which calls the constructor. The static create method builds the
 * factory from the providers, and newInstance can also be called directly with values already at
 * hand.
 */
package it.galvotec.havanaecom.data.repository;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.datastore.core.DataStore;

import dagger.internal.Factory;

import io.ktor.client.HttpClient;

import it.galvotec.havanaecom.model.system.config.AppConfig;
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct;
import it.galvotec.havanaecom.persistence.file.FileManager;

import java.util.Map;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class AppRepositoryImpl_Factory implements Factory<AppRepositoryImpl> {
  /**
   * Providers are kept instead of values, so each dependency is resolved when get() runs, not when
   * the factory is built.
   */
  private final Provider<AppConfig> appConfigProvider;

  private final Provider<HttpClient> clientProvider;

  private final Provider<SharedPreferences> spProvider;

  private final Provider<DataStore<BottomBarStruct>> dataStoreBottomBarProvider;

  private final Provider<DataStore<Map<String, String>>> dataStoreWebViewDataProvider;

  private final Provider<FileManager> fileManagerProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<Application> contextProvider;

  public AppRepositoryImpl_Factory(Provider<AppConfig> appConfigProvider,
      Provider<HttpClient> clientProvider, Provider<SharedPreferences> spProvider,
      Provider<DataStore<BottomBarStruct>> dataStoreBottomBarProvider,
      Provider<DataStore<Map<String, String>>> dataStoreWebViewDataProvider,
      Provider<FileManager> fileManagerProvider, Provider<Json> jsonProvider,
      Provider<Application> contextProvider) {
    this.appConfigProvider = appConfigProvider;
    this.clientProvider = clientProvider;
    this.spProvider = spProvider;
    this.dataStoreBottomBarProvider = dataStoreBottomBarProvider;
    this.dataStoreWebViewDataProvider = dataStoreWebViewDataProvider;
    this.fileManagerProvider = fileManagerProvider;
    this.jsonProvider = jsonProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Providers are read in the constructor's parameter order, app config first and application
   * context last. If any provider throws, no AppRepositoryImpl is built.
   */
  @Override
  public AppRepositoryImpl get() {
    return newInstance(appConfigProvider.get(), clientProvider.get(), spProvider.get(), dataStoreBottomBarProvider.get(), dataStoreWebViewDataProvider.get(), fileManagerProvider.get(), jsonProvider.get(), contextProvider.get());
  }

  public static AppRepositoryImpl_Factory create(Provider<AppConfig> appConfigProvider,
      Provider<HttpClient> clientProvider, Provider<SharedPreferences> spProvider,
      Provider<DataStore<BottomBarStruct>> dataStoreBottomBarProvider,
      Provider<DataStore<Map<String, String>>> dataStoreWebViewDataProvider,
      Provider<FileManager> fileManagerProvider, Provider<Json> jsonProvider,
      Provider<Application> contextProvider) {
    return new AppRepositoryImpl_Factory(appConfigProvider, clientProvider, spProvider, dataStoreBottomBarProvider, dataStoreWebViewDataProvider, fileManagerProvider, jsonProvider, contextProvider);
  }

  /**
   * Arguments pass straight through by position, so this order must match the AppRepositoryImpl
   * constructor. The two DataStore arguments differ only in their type parameter, and the compiler
   * still checks that.
   */
  public static AppRepositoryImpl newInstance(AppConfig appConfig, HttpClient client,
      SharedPreferences sp, DataStore<BottomBarStruct> dataStoreBottomBar,
      DataStore<Map<String, String>> dataStoreWebViewData, FileManager fileManager, Json json,
      Application context) {
    return new AppRepositoryImpl(appConfig, client, sp, dataStoreBottomBar, dataStoreWebViewData, fileManager, json, context);
  }
}
