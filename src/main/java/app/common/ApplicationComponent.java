/*
 * The Dagger root component, built once from a Context: it exposes the database helper and fills
 * the injected fields of the theme fragment and the call-show service.
 */
package app.common;

import android.content.Context;

import com.welvelio.callshow.db.GreenDaoHelper;
import com.welvelio.callshow.ui.fragment.ThemeFragment;
import com.welvelio.callshow.ui.service.CallShowService;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

@Singleton
@Component
public interface ApplicationComponent {
    GreenDaoHelper greenDaoHelper();

    void inject(ThemeFragment fragment);

    void inject(CallShowService service);

    @Component.Factory
    interface Factory {
        ApplicationComponent create(@BindsInstance Context context);
    }
}
