package g.c;

import rx.subscriptions.CompositeSubscription;

/** Stand-in for the obfuscated name of RxJava 1's CompositeSubscription. */
public class xb {
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    public void add(tz s) {
        mSubscriptions.add(s.mSubscription);
    }

    public void clear() {
        mSubscriptions.clear();
    }
}
