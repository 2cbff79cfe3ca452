/*
 * Supplies a FileManager by passing an Application from its provider to
 * PersistenceModule.INSTANCE.provideFileManager, and checks the result for null before returning
 * it.
 */
package it.galvotec.havanaecom.persistence;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import it.galvotec.havanaecom.persistence.file.FileManager;

import javax.inject.Provider;

public final class PersistenceModule_ProvideFileManagerFactory implements Factory<FileManager> {
  /**
   * This binding depends on the Application object itself rather than a plain Context, so the
   * graph must bind Application.
   */
  private final Provider<Application> applicationProvider;

  public PersistenceModule_ProvideFileManagerFactory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public FileManager get() {
    // The Application is fetched again on each call, and this class keeps no FileManager of its
    // own.
    return provideFileManager(applicationProvider.get());
  }

  public static PersistenceModule_ProvideFileManagerFactory create(
      Provider<Application> applicationProvider) {
    return new PersistenceModule_ProvideFileManagerFactory(applicationProvider);
  }

  public static FileManager provideFileManager(Application application) {
    // A null FileManager from the module method is rejected with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(PersistenceModule.INSTANCE.provideFileManager(application));
  }
}
