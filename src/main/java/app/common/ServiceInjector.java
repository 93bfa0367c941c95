/*
 * A per-service Dagger component that depends on the application component and on a ServiceModule
 * supplying the Service, used to inject CallShowService.
 */
package app.common;

import com.welvelio.callshow.dagger.moulde.ServiceModule;
import com.welvelio.callshow.ui.service.CallShowService;

import javax.inject.Scope;

import dagger.Component;

@ServiceInjector.PerService
@Component(dependencies = ApplicationComponent.class, modules = ServiceModule.class)
public interface ServiceInjector {
    void inject(CallShowService service);

    /**
     * The builder needs both the ApplicationComponent and a ServiceModule before build().
     */
    static DaggerServiceInjector.Builder builder() {
        return DaggerServiceInjector.builder();
    }

    /** A component under a @Singleton one needs a scope. */
    @Scope
    @interface PerService {
    }
}
