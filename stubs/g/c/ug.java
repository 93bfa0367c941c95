package g.c;

import rx.functions.Action1;

/** Stand-in for the obfuscated name of RxJava 1's one-argument action. */
public interface ug extends Action1<Object> {
}
