/*
 * Defines the Dagger component tree that Hilt builds for the app: one root component, SingletonC,
 * and seven subcomponents for service, retained-activity, activity, view model, fragment, view and
 * view-with-fragment scopes. Each nested builder module registers one subcomponent with whichever
 * component installs it, and binds that subcomponent's Builder to the matching Hilt builder
 * interface, so Hilt's managers can ask for a builder by interface type. The parent links come
 * only from the module lists: SingletonC installs the retained-activity and service builders,
 * ActivityRetainedC installs the activity and view model builders, ActivityC installs the fragment
 * and view builders, and FragmentC installs the view-with-fragment builder. The injector
 * interfaces each component implements decide which Android classes can be injected at that level.
 */
package se.tv4.fotbollskanalen;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

import se.tv4.fotbollskanalen.views.SplashActivity_GeneratedInjector;
import se.tv4.fotbollskanalen.views.SponsorSplashActivity_GeneratedInjector;
import se.tv4.fotbollskanalen.views.main.MainActivity_GeneratedInjector;
import se.tv4.fotbollskanalen.views.main.MainViewModel_HiltModules;
import se.tv4.fotbollskanalen.views.page.PageViewModel_HiltModules;
import se.tv4.fotbollskanalen.views.page.PlayerPage_GeneratedInjector;
import se.tv4.fotbollskanalen.views.standaloneplayer.StandalonePlayerActivity_GeneratedInjector;
import se.tv4.fotbollskanalen.views.tabs.TabGroupFragment_GeneratedInjector;
import se.tv4.fotbollskanalen.views.tabs.TabGroupViewModel_HiltModules;

public final class FBKApplication_HiltComponents {
    /**
     * The private constructor means this class serves only as a container for the nested types; no
     * instance is created in this code.
     */
    private FBKApplication_HiltComponents() {
    }

    /**
     * Naming ServiceC in subcomponents makes it a child of the component that installs this
     * module, which is SingletonC.
     */
    @dagger.Module(subcomponents = ServiceC.class)
    interface ServiceCBuilderModule {
        @Binds
        ServiceComponentBuilder bind(ServiceC.Builder builder);
    }

    /**
     * Installed by SingletonC, which makes ActivityRetainedC a direct child of the root.
     */
    @dagger.Module(subcomponents = ActivityRetainedC.class)
    interface ActivityRetainedCBuilderModule {
        @Binds
        ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
    }

    /**
     * Installed by ActivityRetainedC, so each ActivityC sees the retained-scope bindings.
     */
    @dagger.Module(subcomponents = ActivityC.class)
    interface ActivityCBuilderModule {
        @Binds
        ActivityComponentBuilder bind(ActivityC.Builder builder);
    }

    /**
     * Also installed by ActivityRetainedC, which makes ViewModelC a sibling of ActivityC, so view
     * models cannot reach activity-level bindings.
     */
    @dagger.Module(subcomponents = ViewModelC.class)
    interface ViewModelCBuilderModule {
        @Binds
        ViewModelComponentBuilder bind(ViewModelC.Builder builder);
    }

    /**
     * Installed by ActivityC, so ViewC is a child of the activity component.
     */
    @dagger.Module(subcomponents = ViewC.class)
    interface ViewCBuilderModule {
        @Binds
        ViewComponentBuilder bind(ViewC.Builder builder);
    }

    /**
     * Installed by ActivityC, which makes FragmentC a child of the activity component.
     */
    @dagger.Module(subcomponents = FragmentC.class)
    interface FragmentCBuilderModule {
        @Binds
        FragmentComponentBuilder bind(FragmentC.Builder builder);
    }

    /**
     * Installed by FragmentC, so ViewWithFragmentC sees fragment-level bindings as well.
     */
    @dagger.Module(subcomponents = ViewWithFragmentC.class)
    interface ViewWithFragmentCBuilderModule {
        @Binds
        ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
    }

    /**
     * ServiceC declares no modules and no injectors, so it adds nothing to the bindings it
     * inherits from SingletonC.
     */
    @Subcomponent
    public static abstract class ServiceC implements ServiceComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {
        }
    }

    /**
     * Its modules add the activity and view model builders, the retained lifecycle,
     * SavedStateHandle support, and the key modules for the Main, Page and TabGroup view models.
     */
    @Subcomponent(
        modules = {
            FBKApplication_HiltComponents.ActivityCBuilderModule.class, FBKApplication_HiltComponents.ViewModelCBuilderModule.class, HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class, HiltWrapper_ActivitySavedStateHandleModule.class, MainViewModel_HiltModules.KeyModule.class, PageViewModel_HiltModules.KeyModule.class, TabGroupViewModel_HiltModules.KeyModule.class
        }
    )
    public static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {
        }
    }

    /**
     * Implementing the four activity injector interfaces lets the splash, sponsor splash, main and
     * standalone player activities be injected here, and dropping one breaks injection of that
     * activity. The entry points expose the default view model factories and the fragment and view
     * builders to Hilt.
     */
    @Subcomponent(
        modules = {
            FBKApplication_HiltComponents.FragmentCBuilderModule.class, FBKApplication_HiltComponents.ViewCBuilderModule.class, HiltWrapper_ActivityModule.class, HiltWrapper_DefaultViewModelFactories_ActivityModule.class
        }
    )
    public static abstract class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, SplashActivity_GeneratedInjector, SponsorSplashActivity_GeneratedInjector, MainActivity_GeneratedInjector, StandalonePlayerActivity_GeneratedInjector {
        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {
        }
    }

    /**
     * Each BindsModule here pairs with a KeyModule in ActivityRetainedC; HiltViewModelFactory
     * reads the bound view models through ViewModelFactoriesEntryPoint.
     */
    @Subcomponent(
        modules = {
            HiltWrapper_HiltViewModelFactory_ViewModelModule.class, MainViewModel_HiltModules.BindsModule.class, PageViewModel_HiltModules.BindsModule.class, TabGroupViewModel_HiltModules.BindsModule.class
        }
    )
    public static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {
        }
    }

    /**
     * Injects PlayerPage and TabGroupFragment, and gives out ViewWithFragmentC builders through
     * its entry point.
     */
    @Subcomponent(
        modules = FBKApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
    )
    public static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent, PlayerPage_GeneratedInjector, TabGroupFragment_GeneratedInjector {
        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {
        }
    }

    /**
     * A child of ActivityC with no modules or injectors of its own.
     */
    @Subcomponent
    public static abstract class ViewC implements ViewComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {
        }
    }

    /**
     * A child of FragmentC with no modules or injectors of its own.
     */
    @Subcomponent
    public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {
        }
    }

    @Component(
        modules = {
            ApplicationContextModule.class, FBKApplication_HiltComponents.ActivityRetainedCBuilderModule.class, FBKApplication_HiltComponents.ServiceCBuilderModule.class, HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class, HiltWrapper_WorkerFactoryModule.class
        }
    )
    @Singleton
    @javax.inject.Singleton
    public static abstract class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, FBKApplication_GeneratedInjector {
    }
}
