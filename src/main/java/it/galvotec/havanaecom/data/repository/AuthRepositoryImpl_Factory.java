/*
 * Supplies AuthRepositoryImpl instances to Dagger from four dependencies: an HTTP client, shared
 * preferences, app config and a file manager. get() takes one value from each provider and passes
 * them to newInstance, which calls the constructor. create wraps the four providers into a
 * factory.
 */
package it.galvotec.havanaecom.data.repository;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import io.ktor.client.HttpClient;

import it.galvotec.havanaecom.model.system.config.AppConfig;
import it.galvotec.havanaecom.persistence.file.FileManager;

import javax.inject.Provider;

public final class AuthRepositoryImpl_Factory implements Factory<AuthRepositoryImpl> {
  private final Provider<HttpClient> clientProvider;

  private final Provider<SharedPreferences> spProvider;

  private final Provider<AppConfig> appConfigProvider;

  private final Provider<FileManager> fileManagerProvider;

  public AuthRepositoryImpl_Factory(Provider<HttpClient> clientProvider,
      Provider<SharedPreferences> spProvider, Provider<AppConfig> appConfigProvider,
      Provider<FileManager> fileManagerProvider) {
    this.clientProvider = clientProvider;
    this.spProvider = spProvider;
    this.appConfigProvider = appConfigProvider;
    this.fileManagerProvider = fileManagerProvider;
  }

  /**
   * Each call resolves all four providers again, in client, preferences, config, file manager
   * order. Through newInstance it returns a newly constructed repository.
   */
  @Override
  public AuthRepositoryImpl get() {
    return newInstance(clientProvider.get(), spProvider.get(), appConfigProvider.get(), fileManagerProvider.get());
  }

  public static AuthRepositoryImpl_Factory create(Provider<HttpClient> clientProvider,
      Provider<SharedPreferences> spProvider, Provider<AppConfig> appConfigProvider,
      Provider<FileManager> fileManagerProvider) {
    return new AuthRepositoryImpl_Factory(clientProvider, spProvider, appConfigProvider, fileManagerProvider);
  }

  /**
   * Lets a caller build the repository without providers when the four values are already at hand.
   */
  public static AuthRepositoryImpl newInstance(HttpClient client, SharedPreferences sp,
      AppConfig appConfig, FileManager fileManager) {
    return new AuthRepositoryImpl(client, sp, appConfig, fileManager);
  }
}
