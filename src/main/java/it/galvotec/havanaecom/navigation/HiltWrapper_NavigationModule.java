/*
 * An empty module whose only job is to bring NavigationModule's bindings into any component that
 * includes it.
 */
package it.galvotec.havanaecom.navigation;

import dagger.Module;

@Module(
  includes = NavigationModule.class
)
public final class HiltWrapper_NavigationModule {
}
