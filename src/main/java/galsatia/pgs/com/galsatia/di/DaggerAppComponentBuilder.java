/*
 * Builds the application's object graph: createComponent takes three modules and returns a
 * ComponentImpl that wraps each factory of this package in a DoubleCheck-memoized provider. Each
 * public inject overload forwards to a private helper that pulls the needed objects from those
 * providers and hands them to static injector or binder methods of the target class. Every
 * provider is wrapped once in initialize, so each binding is created lazily on first use and then
 * shared by all targets injected through the same component. Two calls to createComponent give two
 * independent components with separate instances.
 */
package galsatia.pgs.com.galsatia.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import galsatia.pgs.com.galsatia.components.base.activity.BaseNotificationActivity;
import galsatia.pgs.com.galsatia.components.base.activity.ServiceInjector;
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder;
import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage;
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService;
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshInjector;
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshService;
import galsatia.pgs.com.galsatia.itinerary.InspirationManager;
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity;
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivityInjector;
import galsatia.pgs.com.galsatia.features.inspirations.InspirationInteractor;
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity;
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivityInjector;
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.InspirationOverlayFragment;
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.InspirationsCardBinder;
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.InspirationsHolderBinder;
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.OverlayFragment;
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity;
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivityInjector;
import galsatia.pgs.com.galsatia.features.maps.OfflineMapsDialogs;
import galsatia.pgs.com.galsatia.features.notifications.fcm.MyFcmListenerService;
import galsatia.pgs.com.galsatia.features.notifications.fcm.MyFcmListenerServiceInjector;
import galsatia.pgs.com.galsatia.features.notifications.view.NotificationHolderBinder;
import galsatia.pgs.com.galsatia.features.notifications.view.NotificationsFragment;
import galsatia.pgs.com.galsatia.features.sbi.view.binding.SbiDayFragment;
import galsatia.pgs.com.galsatia.features.sbi.view.binding.SbiHolderBinder;
import galsatia.pgs.com.galsatia.features.start.StartActivity;
import galsatia.pgs.com.galsatia.features.start.StartActivityInjector;
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity;
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivityInjector;
import galsatia.pgs.com.galsatia.utils.di.MapsFeatureModule;
import galsatia.pgs.com.galsatia.utils.di.MapsFeatureModule_Factory;

/**
 * The factory itself holds no state; all objects live in the ComponentImpl returned by
 * createComponent.
 */
public final class DaggerAppComponentBuilder implements AppComponentFactory {
  private DaggerAppComponentBuilder(Builder builder) {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds the fully configured Component for the application.
   *
   * @return the configured component.
   */
  @Override
  public AppComponent createComponent(
      AppModule module, PreferencesModule preferencesModule, MapsFeatureModule mapsFeatureModule) {
    // A new ComponentImpl is made on every call, so callers that need shared instances must keep
    // and reuse the returned component.
    return new ComponentImpl(module, preferencesModule, mapsFeatureModule);
  }

  /**
   * Holds one memoized provider per binding. The fields are set in initialize, which the
   * constructor calls, and after that the inject helpers only read them.
   */
  private final class ComponentImpl implements AppComponent {
    /**
     * Provider fields are non-final because initialize assigns them after the modules are stored;
     * until initialize runs they are null.
     */
    private Provider<Context> contextProvider;

    private Provider<ReferenceHistoryService> referenceHistoryServiceProvider;

    private Provider<SharedPreferences> sharedPreferencesProvider;

    private Provider<LastLoggedStorage> lastLoggedStorageProvider;

    private Provider<InspirationHolder> inspirationHolderProvider;

    private Provider<InspirationManager> inspirationManagerProvider;

    private Provider<InspirationInteractor> inspirationInteractorProvider;

    private Provider<OfflineMapsDialogs> offlineMapsDialogsProvider;

    /**
     * Modules are kept so that initialize can pass them to the factories. The constructor
     * null-checks all three before initialize, so a missing module fails at creation rather than
     * on the first injection.
     */
    private final AppModule module;
    private final PreferencesModule preferencesModule;
    private final MapsFeatureModule mapsFeatureModule;

    private ComponentImpl(
        AppModule module, PreferencesModule preferencesModule, MapsFeatureModule mapsFeatureModule) {
      this.module = Preconditions.checkNotNull(module);
      this.preferencesModule = Preconditions.checkNotNull(preferencesModule);
      this.mapsFeatureModule = Preconditions.checkNotNull(mapsFeatureModule);
      // Must run after the module fields are assigned, because every factory created in initialize
      // captures the module references at that moment.
      initialize();
    }

    /**
     * Order matters because each factory captures the current value of a provider field when it is
     * created. contextProvider must be set before referenceHistoryServiceProvider,
     * sharedPreferencesProvider before lastLoggedStorageProvider, and both inspiration providers
     * before inspirationInteractorProvider. Reordering would hand a null provider to the dependent
     * factory, which would then fail on its first get.
     */
    private void initialize() {
      // DoubleCheck makes the first get call the module and return that same Context afterwards,
      // using double-checked locking for concurrent first calls.
      this.contextProvider = DoubleCheck.provider(ContextFactory.create(module));

      // The service's Context comes from the memoized contextProvider, so the service and every
      // other Context consumer see one instance.
      this.referenceHistoryServiceProvider =
          DoubleCheck.provider(ReferenceHistoryServiceFactory.create(module, contextProvider));

      this.sharedPreferencesProvider =
          DoubleCheck.provider(PreferencesFactory.create(preferencesModule));

      // LastLoggedStorage is built by PreferencesModule.providePreferenceStore from the single
      // shared SharedPreferences instance.
      this.lastLoggedStorageProvider =
          DoubleCheck.provider(
              SharedPreferencesProviderFactory.create(preferencesModule, sharedPreferencesProvider));

      this.inspirationHolderProvider = DoubleCheck.provider(ComponentFactory.create(module));

      this.inspirationManagerProvider = DoubleCheck.provider(SettingsFactory.create(module));

      // The holder and manager passed to provideInspirationsPresenter are the same memoized
      // instances that activities and fragments receive directly from the other two providers.
      this.inspirationInteractorProvider =
          DoubleCheck.provider(
              InspirationsFactory.create(
                  module, inspirationHolderProvider, inspirationManagerProvider));

      // One offline-maps helper instance is shared by MainActivity and SbiDayFragment.
      this.offlineMapsDialogsProvider =
          DoubleCheck.provider(MapsFeatureModule_Factory.create(mapsFeatureModule));
    }

    /**
     * Java picks an inject overload by the argument's static type. A subclass passed as its base
     * type therefore gets only the fields that the base type's helper sets.
     */
    @Override
    public void inject(InspirationsActivity inspirationsActivity) {
      injectInspirationsActivity(inspirationsActivity);
    }

    @Override
    public void inject(StandardLoginActivity loginActivity) {
      injectStandardLoginActivity(loginActivity);
    }

    @Override
    public void inject(OverlayFragment overlayFragment) {
      injectOverlayFragment(overlayFragment);
    }

    @Override
    public void inject(MainActivity yourJourneyActivity) {
      injectMainActivity(yourJourneyActivity);
    }

    @Override
    public void inject(StartActivity startActivity) {
      injectStartActivity(startActivity);
    }

    @Override
    public void inject(SavedTripsActivity someSavedTripsActivity) {
      injectSavedTripsActivity(someSavedTripsActivity);
    }

    @Override
    public void inject(NotificationsFragment notificationsFragment) {
      injectNotificationsFragment(notificationsFragment);
    }

    @Override
    public void inject(MyFcmListenerService someListenerService) {
      injectMyFcmListenerService(someListenerService);
    }

    @Override
    public void inject(BaseNotificationActivity activity) {
      injectBaseNotificationActivity(activity);
    }

    @Override
    public void inject(SbiDayFragment sbiDayFragment) {
      injectSbiDayFragment(sbiDayFragment);
    }

    @Override
    public void inject(InspirationOverlayFragment inspirationOverlayFragment) {
      injectInspirationOverlayFragment(inspirationOverlayFragment);
    }

    @Override
    public void inject(ItineraryRefreshService someRefreshService) {
      injectItineraryRefreshService(someRefreshService);
    }

    /**
     * Sets the two ServiceInjector fields shared with other activities first, then the activity's
     * own holder and interactor.
     */
    private InspirationsActivity injectInspirationsActivity(
        InspirationsActivity instance) {
      ServiceInjector.setReferenceHistory(instance, referenceHistoryServiceProvider.get());
      ServiceInjector.setRefreshSource(instance, lastLoggedStorageProvider.get());
      InspirationsActivityInjector.injectInspirationHolder(instance, inspirationHolderProvider.get());
      InspirationsActivityInjector.injectInspirationInteractor(instance, inspirationInteractorProvider.get());
      return instance;
    }

    private StandardLoginActivity injectStandardLoginActivity(
        StandardLoginActivity instance) {
      ServiceInjector.setReferenceHistory(instance, referenceHistoryServiceProvider.get());
      ServiceInjector.setRefreshSource(instance, lastLoggedStorageProvider.get());
      // The login activity receives the holder and the manager separately, not through the
      // interactor.
      StandardLoginActivityInjector.injectItineraryHolder(instance, inspirationHolderProvider.get());
      StandardLoginActivityInjector.injectInspirationStore(instance, inspirationManagerProvider.get());
      return instance;
    }

    private OverlayFragment injectOverlayFragment(OverlayFragment instance) {
      InspirationsHolderBinder.bindInspirationHolder(instance, inspirationHolderProvider.get());
      return instance;
    }

    private MainActivity injectMainActivity(MainActivity instance) {
      ServiceInjector.setReferenceHistory(instance, referenceHistoryServiceProvider.get());
      ServiceInjector.setRefreshSource(instance, lastLoggedStorageProvider.get());
      // Beyond the two ServiceInjector fields, MainActivity receives the shared manager and the
      // offline-maps helper.
      MainActivityInjector.injectClientRepository(instance, inspirationManagerProvider.get());
      MainActivityInjector.injectMapsHelper(instance, offlineMapsDialogsProvider.get());
      return instance;
    }

    private StartActivity injectStartActivity(StartActivity instance) {
      // StartActivity skips the ServiceInjector fields and receives only the storage and the
      // manager.
      StartActivityInjector.injectLastLoggedHolder(instance, lastLoggedStorageProvider.get());
      StartActivityInjector.injectInspirationObservables(instance, inspirationManagerProvider.get());
      return instance;
    }

    private SavedTripsActivity injectSavedTripsActivity(SavedTripsActivity instance) {
      ServiceInjector.setReferenceHistory(instance, referenceHistoryServiceProvider.get());
      ServiceInjector.setRefreshSource(instance, lastLoggedStorageProvider.get());
      // ServiceInjector and SavedTripsActivityInjector are given the same storage and service
      // objects, because each memoized provider returns one instance per component.
      SavedTripsActivityInjector.injectLastLoggedHolder(instance, lastLoggedStorageProvider.get());
      SavedTripsActivityInjector.injectReferenceHistoryService2(instance, referenceHistoryServiceProvider.get());
      return instance;
    }

    private NotificationsFragment injectNotificationsFragment(
        NotificationsFragment instance) {
      NotificationHolderBinder.bindInspirationObservables(instance, inspirationManagerProvider.get());
      return instance;
    }

    private MyFcmListenerService injectMyFcmListenerService(
        MyFcmListenerService instance) {
      // The service receives the component's single InspirationManager.
      MyFcmListenerServiceInjector.injectAppComponent(instance, inspirationManagerProvider.get());
      return instance;
    }

    private BaseNotificationActivity injectBaseNotificationActivity(
        BaseNotificationActivity instance) {
      // Only the two ServiceInjector fields are set here. A subclass that needs more must be
      // injected through its own overload.
      ServiceInjector.setReferenceHistory(instance, referenceHistoryServiceProvider.get());
      ServiceInjector.setRefreshSource(instance, lastLoggedStorageProvider.get());
      return instance;
    }

    private SbiDayFragment injectSbiDayFragment(SbiDayFragment instance) {
      // The fragment gets the same maps helper instance that MainActivity receives.
      SbiHolderBinder.bindMapActivityStarter(instance, offlineMapsDialogsProvider.get());
      return instance;
    }

    private InspirationOverlayFragment injectInspirationOverlayFragment(
        InspirationOverlayFragment instance) {
      // The card binder receives the same InspirationHolder used by the overlay fragment and the
      // activities.
      InspirationsCardBinder.bindInspirationHolder(instance, inspirationHolderProvider.get());
      return instance;
    }

    private ItineraryRefreshService injectItineraryRefreshService(
        ItineraryRefreshService instance) {
      // The refresh service reads from the shared InspirationManager, so its source is the same
      // manager the screens use.
      ItineraryRefreshInjector.setRefreshSource(instance, inspirationManagerProvider.get());
      return instance;
    }
  }

  /**
   * Builder carries no configuration; the modules are supplied later to createComponent.
   */
  public static final class Builder {
    private Builder() {
    }

    /**
     * Each build returns a new factory that holds no state.
     */
    public AppComponentFactory build() {
      return new DaggerAppComponentBuilder(this);
    }
  }
}
