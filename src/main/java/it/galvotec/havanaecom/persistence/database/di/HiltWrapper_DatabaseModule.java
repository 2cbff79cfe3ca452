package it.galvotec.havanaecom.persistence.database.di;

import dagger.Module;

/**
 * HiltWrapper around {@link DatabaseModule}
 */
@Module(includes = DatabaseModule.class)
public final class HiltWrapper_DatabaseModule { }
