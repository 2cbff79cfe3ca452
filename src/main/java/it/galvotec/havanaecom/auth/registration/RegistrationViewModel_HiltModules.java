/*
 * Declares RegistrationViewModel's Hilt multibindings. KeyModule contributes the class name to a
 * string set, and BindsModule maps the same name to the injected instance as a ViewModel, so both
 * literals must match exactly.
 */
package it.galvotec.havanaecom.auth.registration;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class RegistrationViewModel_HiltModules {
  private RegistrationViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "it.galvotec.havanaecom.auth.registration.RegistrationViewModel";
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("it.galvotec.havanaecom.auth.registration.RegistrationViewModel")
    public abstract ViewModel binds(RegistrationViewModel viewModel);
  }
}
