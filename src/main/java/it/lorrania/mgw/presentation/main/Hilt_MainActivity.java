/*
 * Injects MainActivity once through an activity component that is built on first use. The
 * constructor's context-available listener triggers inject during ComponentActivity's onCreate.
 * That is before any subclass code runs after super.onCreate. inject casts the component to
 * MainActivity's injector interface and hands it this object.
 */
package it.lorrania.mgw.presentation.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import it.galvotec.havanaecom.designsystem.activity.HavanaEcomActivity;

/**
 * Injects MainActivity as soon as it has a context, that is inside ComponentActivity.onCreate and
 * before HavanaEcomActivity reads its fields.
 */
public abstract class Hilt_MainActivity extends HavanaEcomActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Set before the injector call, so a call that re-enters inject returns without injecting twice.
   */
  private boolean injected = false;

  Hilt_MainActivity() {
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
    // The first null check skips locking once the manager exists. The second one, under the lock,
    // stops two threads that both saw null from creating two managers.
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
    if (!injected) {
      injected = true;
      ((MainActivity_GeneratedInjector) this.generatedComponent()).injectMainActivity(UnsafeCasts.<MainActivity>unsafeCast(this));
    }
  }
}
