/*
 * A process-wide event bus: post() pushes any object into one shared subject, and toObservable()
 * hands out only the events of the requested class, wrapped in ts.
 */
package app.common;

import g.c.ts;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class AppBus {
    private static final AppBus INSTANCE = new AppBus();

    /**
     * A PublishSubject passes on only events posted after a subscriber joins; the serialized
     * wrapper lets post() be called from several threads.
     */
    private final Subject<Object, Object> mBus = new SerializedSubject<>(PublishSubject.create());

    public static AppBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    public ts toObservable(Class<?> eventType) {
        return new ts(mBus.ofType(eventType));
    }
}
