/*
 * Supplies the DataStore of string-to-string maps. It pulls the application Context from its
 * provider and passes it to PersistenceModule.INSTANCE.provideWebViewDataDataStore. The static
 * method lets callers that already hold a Context get the store directly.
 */
package it.galvotec.havanaecom.persistence;

import android.content.Context;

import androidx.datastore.core.DataStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class PersistenceModule_ProvideWebViewDataDataStoreFactory implements Factory<DataStore<Map<String, String>>> {
  private final Provider<Context> appContextProvider;

  public PersistenceModule_ProvideWebViewDataDataStoreFactory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public DataStore<Map<String, String>> get() {
    // Each get() calls the module method again with a newly fetched Context, so whether callers
    // share one store depends on the module method or on how this factory is wrapped.
    return provideWebViewDataDataStore(appContextProvider.get());
  }

  public static PersistenceModule_ProvideWebViewDataDataStoreFactory create(
      Provider<Context> appContextProvider) {
    return new PersistenceModule_ProvideWebViewDataDataStoreFactory(appContextProvider);
  }

  public static DataStore<Map<String, String>> provideWebViewDataDataStore(Context appContext) {
    // A null DataStore from the module method fails here with a NullPointerException before any
    // caller can use it.
    return Preconditions.checkNotNullFromProvides(PersistenceModule.INSTANCE.provideWebViewDataDataStore(appContext));
  }
}
