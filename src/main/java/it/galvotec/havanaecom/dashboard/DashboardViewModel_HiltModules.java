/*
 * Registers DashboardViewModel with Hilt. Its class name is added to the string key set, and the
 * injected instance is bound into the ViewModel map under the same literal, so the two must stay
 * equal.
 */
package it.galvotec.havanaecom.dashboard;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DashboardViewModel_HiltModules {
  private DashboardViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "it.galvotec.havanaecom.dashboard.DashboardViewModel";
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("it.galvotec.havanaecom.dashboard.DashboardViewModel")
    public abstract ViewModel binds(DashboardViewModel viewModel);
  }
}
