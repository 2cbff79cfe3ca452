/*
 * An empty module whose only job is to bring NetworkModule's bindings into any component that
 * includes it.
 */
package it.galvotec.havanaecom.network.di;

import dagger.Module;

@Module(
  includes = NetworkModule.class
)
public final class HiltWrapper_NetworkModule {
}
