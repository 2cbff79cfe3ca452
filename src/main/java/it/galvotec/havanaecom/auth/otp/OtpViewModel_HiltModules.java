/*
 * Adds OtpViewModel to Hilt's view-model registry. The key set receives its class name, and the
 * ViewModel map binds the injected instance under an identical string, so renaming the class means
 * updating both literals.
 */
package it.galvotec.havanaecom.auth.otp;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class OtpViewModel_HiltModules {
  private OtpViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "it.galvotec.havanaecom.auth.otp.OtpViewModel";
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("it.galvotec.havanaecom.auth.otp.OtpViewModel")
    public abstract ViewModel binds(OtpViewModel viewModel);
  }
}
