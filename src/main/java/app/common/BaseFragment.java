/*
 * Base for fragments that inflate a layout by id, bind its views with ButterKnife and hold
 * subscriptions for as long as the view lives. onCreateView injects, then inflates and binds.
 * onActivityCreated hands the finished view to onViewReady. onDestroyView ends the subscriptions
 * and unbinds, so the same fragment can build a fresh view later.
 */
package app.common;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelio.callshow.CallShowApplication;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import g.c.tz;
import g.c.xb;

public abstract class BaseFragment extends Fragment {
    private final xb mSubscriptions = new xb();
    private Unbinder mUnbinder;

    public abstract int getLayoutId();

    public abstract void initializeInjector();

    /** Called once the view exists and onViewCreated has returned. */
    public void onViewReady(View view, Bundle savedInstanceState) {
    }

    /**
     * Every fragment shares the one application-wide component; no fragment gets a scope of its
     * own.
     */
    public ApplicationComponent getFragmentComponent() {
        return CallShowApplication.getInstance().getApplicationComponent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection comes before inflation, so injected fields are already set when binding and
        // onViewReady run.
        initializeInjector();
        View view = inflater.inflate(getLayoutId(), container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onViewReady(getView(), savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Subscriptions end together with the view, before the bound views are released on the
        // next line.
        mSubscriptions.clear();
        mUnbinder.unbind();
    }

    protected void addSubscription(tz s) {
        mSubscriptions.add(s);
    }
}
