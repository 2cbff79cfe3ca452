/*
 * Registers EditPasswordViewModel with Hilt through two Dagger modules that must use the same
 * fully qualified class-name string as their key.
 */
package it.galvotec.havanaecom.auth.editpassword;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class EditPasswordViewModel_HiltModules {
  private EditPasswordViewModel_HiltModules() {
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
    @StringKey("it.galvotec.havanaecom.auth.editpassword.EditPasswordViewModel")
    public abstract ViewModel binds(EditPasswordViewModel vm);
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
      return "it.galvotec.havanaecom.auth.editpassword.EditPasswordViewModel";
    }
  }
}
