/*
 * Supplies the kotlinx Json instance from Application.INSTANCE.provideJson. The factory has no
 * dependencies, so one shared factory object serves every caller.
 */
package it.galvotec.havanaecom.model.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

public final class Application_ProvideJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideJson();
  }

  public static Application_ProvideJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json provideJson() {
    return Preconditions.checkNotNullFromProvides(Application.INSTANCE.provideJson());
  }

  /**
   * The holder class is initialized on first use by create(), so the JVM builds the single factory
   * lazily and only once.
   */
  private static final class InstanceHolder {
    private static final Application_ProvideJsonFactory INSTANCE = new Application_ProvideJsonFactory();
  }
}
