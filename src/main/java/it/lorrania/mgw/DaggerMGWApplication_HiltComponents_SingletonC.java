/*
 * Providers are wired once, in the singleton component's constructor. A provider wrapped in
 * DoubleCheck creates its value on the first get() and returns that same value afterwards, while a
 * bare factory builds a new value on every get(). The retained, activity and ViewModel components
 * keep only a reference to the singleton component and borrow its providers, so an activity's
 * injected fields and every ViewModel draw on the same app-wide objects. A ViewModel component is
 * made from a SavedStateHandle and exposes a map from each ViewModel key to the provider that
 * builds that ViewModel.
 */
package it.lorrania.mgw;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.datastore.core.DataStore;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

import it.galvotec.havanaecom.auth.deleteaccount.DeleteAccountViewModel_Factory;
import it.galvotec.havanaecom.auth.deleteaccount.DeleteAccountViewModel_HiltModules;
import it.galvotec.havanaecom.auth.editpassword.EditPasswordViewModel_Factory;
import it.galvotec.havanaecom.auth.editpassword.EditPasswordViewModel_HiltModules;
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordViewModel_Factory;
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordViewModel_HiltModules;
import it.galvotec.havanaecom.auth.login.LoginViewModel;
import it.galvotec.havanaecom.auth.login.LoginViewModel_HiltModules;
import it.galvotec.havanaecom.auth.otp.OtpViewModel_Factory;
import it.galvotec.havanaecom.auth.otp.OtpViewModel_HiltModules;
import it.galvotec.havanaecom.auth.registration.RegistrationViewModel_Factory;
import it.galvotec.havanaecom.auth.registration.RegistrationViewModel_HiltModules;
import it.galvotec.havanaecom.dashboard.DashboardViewModel_Factory;
import it.galvotec.havanaecom.dashboard.DashboardViewModel_HiltModules;
import it.galvotec.havanaecom.data.repository.AppRepository;
import it.galvotec.havanaecom.data.repository.AppRepositoryImpl_Factory;
import it.galvotec.havanaecom.data.repository.AuthRepository;
import it.galvotec.havanaecom.data.repository.AuthRepositoryImpl_Factory;
import it.galvotec.havanaecom.designsystem.activity.HavanaEcomActivity_MembersInjector;
import it.galvotec.havanaecom.maps.DI_ProvidesFusedLocationProviderClientFactory;
import it.galvotec.havanaecom.maps.DI_ProvidesLocationTrackerFactory;
import it.galvotec.havanaecom.maps.location.LocationTracker;
import it.galvotec.havanaecom.model.di.Application_ProvideAppConfigFactory;
import it.galvotec.havanaecom.model.di.Application_ProvideAppConfigInstanceFactory;
import it.galvotec.havanaecom.model.di.Application_ProvideJsonFactory;
import it.galvotec.havanaecom.model.di.Application_ProvidePreferencesFactory;
import it.galvotec.havanaecom.model.di.Application_ProvideVersionFactory;
import it.galvotec.havanaecom.model.system.HavanaApplication_MembersInjector;
import it.galvotec.havanaecom.model.system.config.AppConfig;
import it.galvotec.havanaecom.model.system.config.AppConfigInstance;
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct;
import it.galvotec.havanaecom.navigation.AppComposeNavigator;
import it.galvotec.havanaecom.navigation.HavanaEcomComposeNavigator_Factory;
import it.galvotec.havanaecom.network.di.NetworkModule_ProvideHttpClientFactory;
import it.galvotec.havanaecom.persistence.PersistenceModule_ProvideBottomBarStructDataStoreFactory;
import it.galvotec.havanaecom.persistence.PersistenceModule_ProvideFileManagerFactory;
import it.galvotec.havanaecom.persistence.PersistenceModule_ProvideWebViewDataDataStoreFactory;
import it.galvotec.havanaecom.persistence.file.FileManager;
import it.lorrania.mgw.presentation.connectionlost.ConnectionLostActivity;
import it.lorrania.mgw.presentation.connectionlost.ConnectionLostActivity_GeneratedInjector;
import it.lorrania.mgw.presentation.main.MainActivity;
import it.lorrania.mgw.presentation.main.MainActivity_GeneratedInjector;
import it.lorrania.mgw.presentation.main.MainActivity_MembersInjector;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

/**
 * The app's component tree, kept by hand in the shape Dagger gives it: the singleton component
 * holds the app-wide bindings, an activity-retained component lives as long as an activity's
 * ViewModelStore, an activity component injects the activities, and a ViewModel component is built
 * for each ViewModel that hiltViewModel() asks for, keyed by the class names of the *_HiltModules.
 */
public final class DaggerMGWApplication_HiltComponents_SingletonC {
  private DaggerMGWApplication_HiltComponents_SingletonC() {
  }

  /**
   * Building the singleton component needs the application-context module and nothing else.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws at once on a null module, so the error shows here rather
     * than in build().
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws if applicationContextModule was never set, so a component
     * cannot exist without its Context and Application.
     */
    public SingletonCImpl build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * The root of the graph. It injects the Application and hands out builders for activity-retained
   * components.
   */
  public static final class SingletonCImpl implements GeneratedComponent, MGWApplication_GeneratedInjector, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
    private final Provider<Context> contextProvider;

    private final Provider<Application> applicationProvider;

    private final Provider<Json> jsonProvider;

    private final Provider<AppConfigInstance> appConfigInstanceProvider;

    /**
     * Unscoped, so each get() reads config again from the one cached AppConfigInstance. An
     * injectee sees the value current when it is built, not one fixed at startup.
     */
    private final Provider<AppConfig> appConfigProvider;

    private final Provider<SharedPreferences> preferencesProvider;

    /**
     * Unscoped, so each get() queries the package manager again for the version name.
     */
    private final Provider<String> versionProvider;

    private final Provider<HttpClient> httpClientProvider;

    private final Provider<FileManager> fileManagerProvider;

    private final Provider<DataStore<BottomBarStruct>> bottomBarStructDataStoreProvider;

    private final Provider<DataStore<Map<String, String>>> webViewDataDataStoreProvider;

    private final Provider<AppRepository> appRepositoryProvider;

    private final Provider<AuthRepository> authRepositoryProvider;

    private final Provider<FusedLocationProviderClient> fusedLocationProviderClientProvider;

    private final Provider<LocationTracker> locationTrackerProvider;

    private final Provider<AppComposeNavigator> appComposeNavigatorProvider;

    /**
     * The assignment order matters: each create() receives providers assigned earlier in this
     * constructor. For example, jsonProvider must be set before appConfigInstanceProvider and
     * httpClientProvider use it; otherwise they would be handed null.
     */
    @SuppressWarnings("unchecked")
    private SingletonCImpl(ApplicationContextModule applicationContextModule) {
      this.contextProvider = ApplicationContextModule_ProvideContextFactory.create(applicationContextModule);
      this.applicationProvider = ApplicationContextModule_ProvideApplicationFactory.create(applicationContextModule);
      // DoubleCheck caches the first value it creates, matching @Singleton on provideJson, so the
      // HTTP client, the config holder and the repository share one Json.
      this.jsonProvider = DoubleCheck.provider(Application_ProvideJsonFactory.create());
      this.appConfigInstanceProvider = DoubleCheck.provider(Application_ProvideAppConfigInstanceFactory.create(contextProvider, jsonProvider));
      // Not wrapped, as provideAppConfig has no scope.
      this.appConfigProvider = Application_ProvideAppConfigFactory.create(appConfigInstanceProvider);
      this.preferencesProvider = DoubleCheck.provider(Application_ProvidePreferencesFactory.create(contextProvider));
      this.versionProvider = Application_ProvideVersionFactory.create(contextProvider);
      this.httpClientProvider = DoubleCheck.provider(NetworkModule_ProvideHttpClientFactory.create(jsonProvider));
      this.fileManagerProvider = DoubleCheck.provider(PersistenceModule_ProvideFileManagerFactory.create(applicationProvider));
      this.bottomBarStructDataStoreProvider = DoubleCheck.provider(PersistenceModule_ProvideBottomBarStructDataStoreFactory.create(contextProvider));
      this.webViewDataDataStoreProvider = DoubleCheck.provider(PersistenceModule_ProvideWebViewDataDataStoreFactory.create(contextProvider));
      // DataModule binds each interface to its implementation, unscoped.
      this.appRepositoryProvider = (Provider) AppRepositoryImpl_Factory.create(appConfigProvider, httpClientProvider, preferencesProvider, bottomBarStructDataStoreProvider, webViewDataDataStoreProvider, fileManagerProvider, jsonProvider, applicationProvider);
      // The raw Provider cast lets the implementation's factory be stored as a provider of the
      // interface type.
      this.authRepositoryProvider = (Provider) AuthRepositoryImpl_Factory.create(httpClientProvider, preferencesProvider, appConfigProvider, fileManagerProvider);
      // The client is cached, and the tracker below is built from this same cached provider, so
      // the graph holds one client and one tracker.
      this.fusedLocationProviderClientProvider = DoubleCheck.provider(DI_ProvidesFusedLocationProviderClientFactory.create(applicationProvider));
      this.locationTrackerProvider = DoubleCheck.provider(DI_ProvidesLocationTrackerFactory.create(fusedLocationProviderClientProvider, applicationProvider));
      // Cached, so every injection of AppComposeNavigator gets the same
      // HavanaEcomComposeNavigator. Commands emitted through it therefore all reach the one flow
      // that handleNavigationCommands collects.
      this.appComposeNavigatorProvider = (Provider) DoubleCheck.provider(HavanaEcomComposeNavigator_Factory.create());
    }

    @Override
    public void injectMGWApplication(MGWApplication mGWApplication) {
      // The Application receives the same cached AppConfigInstance that the config bindings and
      // repositories read later.
      HavanaApplication_MembersInjector.injectAppConfigInstance(mGWApplication, appConfigInstanceProvider.get());
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new builder tied to this singleton component.
      return new ActivityRetainedCBuilder(this);
    }
  }

  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
      Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public ActivityRetainedComponent build() {
      // Each build makes a new retained component that shares this singleton component.
      return new ActivityRetainedCImpl(singletonCImpl);
    }
  }

  private static final class ActivityRetainedCImpl implements ActivityRetainedComponent, GeneratedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
    private final SingletonCImpl singletonCImpl;

    /**
     * Cached per retained component, so every caller in it receives the same lifecycle object.
     */
    private final Provider<ActivityRetainedLifecycle> activityRetainedLifecycleProvider = DoubleCheck.provider(new Provider<ActivityRetainedLifecycle>() {
      @Override
      public ActivityRetainedLifecycle get() {
        return dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
      }
    });

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // The activity is checked for null but not passed on. ActivityCImpl is built only from the
      // singleton component, since none of its bindings need the activity.
      return new ActivityComponentBuilder() {
        private Activity activity;

        @Override
        public ActivityComponentBuilder activity(Activity activity) {
          this.activity = Preconditions.checkNotNull(activity);
          return this;
        }

        @Override
        public ActivityComponent build() {
          // build() throws if activity() was not called first.
          Preconditions.checkBuilderRequirement(activity, Activity.class);
          return new ActivityCImpl(singletonCImpl);
        }
      };
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return activityRetainedLifecycleProvider.get();
    }
  }

  private static final class ActivityCImpl implements ActivityComponent, GeneratedComponent, MainActivity_GeneratedInjector, ConnectionLostActivity_GeneratedInjector, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint {
    private final SingletonCImpl singletonCImpl;

    private ActivityCImpl(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // The members injector calls get() on each provider at injection time. MainActivity thus
      // gets the shared preferences, the config read at that moment, and the single navigator.
      MainActivity_MembersInjector.create(singletonCImpl.preferencesProvider, singletonCImpl.appConfigProvider, singletonCImpl.appComposeNavigatorProvider).injectMembers(mainActivity);
    }

    @Override
    public void injectConnectionLostActivity(ConnectionLostActivity connectionLostActivity) {
      // ConnectionLostActivity has no injected fields.
    }

    /**
     * The names of the ViewModels that the ViewModel component can build.
     */
    @Override
    public Set<String> getViewModelKeys() {
      // Sized for the seven keys added below, one per ViewModel built in ViewModelCImpl.
      Set<String> keys = new HashSet<String>(7);
      keys.add(DashboardViewModel_HiltModules.KeyModule.provide());
      keys.add(LoginViewModel_HiltModules.KeyModule.provide());
      keys.add(RegistrationViewModel_HiltModules.KeyModule.provide());
      keys.add(OtpViewModel_HiltModules.KeyModule.provide());
      keys.add(ForgotPasswordViewModel_HiltModules.KeyModule.provide());
      keys.add(EditPasswordViewModel_HiltModules.KeyModule.provide());
      keys.add(DeleteAccountViewModel_HiltModules.KeyModule.provide());
      // Wrapped unmodifiable, so callers cannot change which ViewModels the component claims to
      // build.
      return Collections.unmodifiableSet(keys);
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Each call returns a new builder, so every ViewModel request gets its own ViewModel
      // component.
      return new ViewModelCBuilder(singletonCImpl);
    }
  }

  private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    /**
     * Required: build() throws if no handle was supplied.
     */
    private SavedStateHandle savedStateHandle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // The lifecycle is only checked for null and then dropped, since no binding here uses it.
      Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public ViewModelComponent build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      // The new component keeps this one handle; the Dashboard and Otp factories receive it.
      return new ViewModelCImpl(singletonCImpl, savedStateHandle);
    }
  }

  private static final class ViewModelCImpl implements ViewModelComponent, GeneratedComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {
    /**
     * The map is filled once per ViewModel component, with one provider per key listed in
     * getViewModelKeys.
     */
    private final Map<String, Provider<ViewModel>> hiltViewModelMap = new HashMap<String, Provider<ViewModel>>(7);

    @SuppressWarnings("unchecked")
    private ViewModelCImpl(final SingletonCImpl singletonCImpl, SavedStateHandle savedStateHandle) {
      // Wrapping the handle as a provider lets it be passed to the factories the same way as the
      // singleton providers.
      Provider<SavedStateHandle> savedStateHandleProvider = InstanceFactory.create(savedStateHandle);
      // Each map key is the string its *_HiltModules.KeyModule provides (equal to the StringKey on
      // BindsModule.binds).
      hiltViewModelMap.put(DashboardViewModel_HiltModules.KeyModule.provide(), (Provider) DashboardViewModel_Factory.create(singletonCImpl.appRepositoryProvider, singletonCImpl.authRepositoryProvider, singletonCImpl.versionProvider, singletonCImpl.preferencesProvider, singletonCImpl.locationTrackerProvider, savedStateHandleProvider));
      // Login uses an inline provider instead of a factory. Each get() calls
      // authRepositoryProvider.get(), and since that binding is unscoped, each LoginViewModel gets
      // its own repository instance.
      hiltViewModelMap.put(LoginViewModel_HiltModules.KeyModule.provide(), new Provider<ViewModel>() {
        @Override
        public ViewModel get() {
          return new LoginViewModel(singletonCImpl.authRepositoryProvider.get());
        }
      });
      hiltViewModelMap.put(RegistrationViewModel_HiltModules.KeyModule.provide(), (Provider) RegistrationViewModel_Factory.create(singletonCImpl.authRepositoryProvider));
      // Otp also receives the SavedStateHandle, which holds the back stack entry's arguments, such
      // as the OTP route's argument.
      hiltViewModelMap.put(OtpViewModel_HiltModules.KeyModule.provide(), (Provider) OtpViewModel_Factory.create(savedStateHandleProvider, singletonCImpl.authRepositoryProvider));
      hiltViewModelMap.put(ForgotPasswordViewModel_HiltModules.KeyModule.provide(), (Provider) ForgotPasswordViewModel_Factory.create(singletonCImpl.authRepositoryProvider));
      hiltViewModelMap.put(EditPasswordViewModel_HiltModules.KeyModule.provide(), (Provider) EditPasswordViewModel_Factory.create(singletonCImpl.authRepositoryProvider));
      hiltViewModelMap.put(DeleteAccountViewModel_HiltModules.KeyModule.provide(), (Provider) DeleteAccountViewModel_Factory.create(singletonCImpl.authRepositoryProvider));
    }

    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      // An unmodifiable view, so the factory that reads the map cannot add or remove entries.
      return Collections.unmodifiableMap(hiltViewModelMap);
    }

    @Override
    public Map<String, Object> getHiltViewModelAssistedMap() {
      // Empty, as no ViewModel here is built with assisted injection.
      return Collections.<String, Object>emptyMap();
    }
  }
}
