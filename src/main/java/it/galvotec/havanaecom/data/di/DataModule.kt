/*
 * Hilt module in the singleton component that binds each repository interface to its
 * implementation, so any code injecting AppRepository or AuthRepository receives the matching Impl
 * class.
 */
package it.galvotec.havanaecom.data.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import it.galvotec.havanaecom.data.repository.AppRepository
import it.galvotec.havanaecom.data.repository.AppRepositoryImpl
import it.galvotec.havanaecom.data.repository.AuthRepository
import it.galvotec.havanaecom.data.repository.AuthRepositoryImpl

@Module
@InstallIn(SingletonComponent::class)
interface DataModule {

    @Binds
    fun bindsAppRepository(repoImpl: AppRepositoryImpl): AppRepository

    @Binds
    fun bindsAuthRepository(repoImpl: AuthRepositoryImpl): AuthRepository

}
