package app.common;

/** An event on the AppBus: 8 theme background shown, 16 answer the call, 18 call ended. */
public class BusEvent {
    public final int type;

    public BusEvent(int type) {
        this.type = type;
    }
}
