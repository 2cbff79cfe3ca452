/*
 * Supplies the Ktor HttpClient. It takes a Json from the serialization provider and passes it to
 * NetworkModule.INSTANCE.provideHttpClient, and the static method lets a caller pass its own Json
 * directly.
 */
package it.galvotec.havanaecom.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class NetworkModule_ProvideHttpClientFactory implements Factory<HttpClient> {
  private final Provider<Json> serializationProvider;

  public NetworkModule_ProvideHttpClientFactory(Provider<Json> serializationProvider) {
    this.serializationProvider = serializationProvider;
  }

  @Override
  public HttpClient get() {
    // The Json provider is queried on every get(), and no client is kept between calls in this
    // class.
    return provideHttpClient(serializationProvider.get());
  }

  public static NetworkModule_ProvideHttpClientFactory create(
      Provider<Json> serializationProvider) {
    return new NetworkModule_ProvideHttpClientFactory(serializationProvider);
  }

  public static HttpClient provideHttpClient(Json serialization) {
    // A null client from the module method becomes a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideHttpClient(serialization));
  }
}
