/*
 * Wraps an RxJava Observable: operators return new wrappers, and subscribes return the
 * Subscription inside a tz.
 */
package g.c;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action0;

/** Stand-in for the obfuscated name of RxJava 1's Observable: each call is handed on to rx.Observable. */
public class ts {
    private final Observable<Object> mObservable;

    @SuppressWarnings("unchecked")
    public ts(Observable<?> observable) {
        this.mObservable = (Observable<Object>) observable;
    }

    public static ts f() {
        return new ts(Observable.empty());
    }

    public ts a(Scheduler scheduler) {
        return new ts(mObservable.observeOn(scheduler));
    }

    public ts a(Action0 onCompleted) {
        return new ts(mObservable.doOnCompleted(onCompleted));
    }

    public ts a(Observable.Transformer<Object, Object> transformer) {
        return new ts(mObservable.compose(transformer));
    }

    public tz a_7() {
        return new tz(mObservable.subscribe());
    }

    public tz a(ug onNext, ug onError) {
        return new tz(mObservable.subscribe(onNext, onError::call));
    }

    public tz b(ty subscriber) {
        return new tz(mObservable.subscribe(subscriber));
    }
}
