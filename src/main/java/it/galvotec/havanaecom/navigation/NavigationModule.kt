package it.galvotec.havanaecom.navigation

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class NavigationModule {

    /**
     * One navigator for the app, so the activity's Navigation and every screen share it.
     */
    @Binds
    @Singleton
    abstract fun provideComposeNavigator(navigator: HavanaEcomComposeNavigator): AppComposeNavigator
}
