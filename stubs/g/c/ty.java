package g.c;

import rx.Subscriber;

/** Stand-in for the obfuscated name of RxJava 1's Subscriber: onNext(Object), onError and onCompleted. */
public abstract class ty extends Subscriber<Object> {
}
