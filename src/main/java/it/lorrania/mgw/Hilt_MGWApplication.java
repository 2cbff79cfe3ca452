/*
 * Builds the app-wide dependency component from this Application and injects the application into
 * it once. The supplier given to componentManager runs only when generatedComponent is first asked
 * for. hiltInternalInject is what first asks for it. It casts the component to the application
 * injector interface and passes itself in. The injected flag turns later calls into no-ops.
 */
package it.lorrania.mgw;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import it.galvotec.havanaecom.model.system.HavanaApplication;

/**
 * Holds the singleton component and injects the Application before HavanaApplication.onCreate
 * runs, so its config instance is set when the remote fetch starts.
 */
public abstract class Hilt_MGWApplication extends HavanaApplication implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The supplier hands this Application to the context module, so every binding of the application
   * context inside the component resolves to this same object.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerMGWApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_MGWApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection must come first: the superclass's onCreate reads the injected config, and a
    // lateinit field read before injection would throw.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((MGWApplication_GeneratedInjector) generatedComponent()).injectMGWApplication(UnsafeCasts.<MGWApplication>unsafeCast(this));
    }
  }
}
