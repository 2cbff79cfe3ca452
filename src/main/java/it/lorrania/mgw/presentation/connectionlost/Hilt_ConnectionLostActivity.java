/*
 * Injects the connection-lost activity exactly once through an activity component that is built on
 * first use. The constructor registers a context-available listener, so inject runs during
 * ComponentActivity's onCreate. inject gets the component through componentManager and casts it to
 * the activity's injector interface. It then passes this object in.
 */
package it.lorrania.mgw.presentation.connectionlost;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Injects ConnectionLostActivity as soon as it has a context, inside ComponentActivity.onCreate.
 */
public abstract class Hilt_ConnectionLostActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_ConnectionLostActivity() {
    super();
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @Override
  public final ActivityComponentManager componentManager() {
    // Double-checked locking: the volatile field lets a thread that reads a non-null manager also
    // see it fully built. The lock makes concurrent first calls build only one manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag keeps a second context-available dispatch from injecting the same activity again.
    if (!injected) {
      injected = true;
      ((ConnectionLostActivity_GeneratedInjector) this.generatedComponent()).injectConnectionLostActivity(UnsafeCasts.<ConnectionLostActivity>unsafeCast(this));
    }
  }
}
