/*
 * Supplies the DataStore that holds BottomBarStruct values. It pulls the application Context from
 * its provider and passes it to PersistenceModule.INSTANCE.provideBottomBarStructDataStore. The
 * static method lets callers that already hold a Context get the store without a provider.
 */
package it.galvotec.havanaecom.persistence;

import android.content.Context;

import androidx.datastore.core.DataStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct;

import javax.inject.Provider;

public final class PersistenceModule_ProvideBottomBarStructDataStoreFactory implements Factory<DataStore<BottomBarStruct>> {
  private final Provider<Context> appContextProvider;

  public PersistenceModule_ProvideBottomBarStructDataStoreFactory(
      Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public DataStore<BottomBarStruct> get() {
    // Each get() calls the module method again with a newly fetched Context, so whether callers
    // share one store depends on the module method or on how this factory is wrapped.
    return provideBottomBarStructDataStore(appContextProvider.get());
  }

  public static PersistenceModule_ProvideBottomBarStructDataStoreFactory create(
      Provider<Context> appContextProvider) {
    return new PersistenceModule_ProvideBottomBarStructDataStoreFactory(appContextProvider);
  }

  public static DataStore<BottomBarStruct> provideBottomBarStructDataStore(Context appContext) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing DataStore fails here.
    return Preconditions.checkNotNullFromProvides(PersistenceModule.INSTANCE.provideBottomBarStructDataStore(appContext));
  }
}
