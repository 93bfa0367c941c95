package app.common;

import g.c.uc;
import rx.Observable;
import rx.schedulers.Schedulers;

public class SchedulerTransformer {
    /** The work on a background scheduler, the result on the main thread. */
    public static Observable.Transformer<Object, Object> applySchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(uc.b());
    }
}
