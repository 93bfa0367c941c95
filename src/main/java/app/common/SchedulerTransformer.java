/*
 * Returns a transformer that subscribes on the io scheduler and delivers on the scheduler that
 * uc.b() returns, for use with compose().
 */
package app.common;

import g.c.uc;
import rx.Observable;
import rx.schedulers.Schedulers;

public class SchedulerTransformer {
    public static Observable.Transformer<Object, Object> applySchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(uc.b());
    }
}
