/*
 * An empty Dagger module whose only job is to include DataModule.
 */
package it.galvotec.havanaecom.data.di;

@dagger.Module(includes = DataModule.class)
public final class HiltWrapper_DataModule {
}
