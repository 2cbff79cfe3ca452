/*
 * Registers DeleteAccountViewModel with Hilt through two Dagger modules that must use the same
 * fully qualified class-name string as their key.
 */
package it.galvotec.havanaecom.auth.deleteaccount;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DeleteAccountViewModel_HiltModules {
  private DeleteAccountViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Places the view model in a string-keyed ViewModel map; this key text has to match the string
     * that KeyModule adds to the set.
     */
    @Binds
    @IntoMap
    @StringKey("it.galvotec.havanaecom.auth.deleteaccount.DeleteAccountViewModel")
    public abstract ViewModel binds(DeleteAccountViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds that same key to a multibound set of strings.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "it.galvotec.havanaecom.auth.deleteaccount.DeleteAccountViewModel";
    }
  }
}
