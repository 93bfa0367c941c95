package g.c;

import rx.Subscription;

/** Stand-in for the obfuscated name of RxJava 1's Subscription: holds the one a subscribe returned. */
public class tz {
    final Subscription mSubscription;

    tz(Subscription subscription) {
        this.mSubscription = subscription;
    }
}
