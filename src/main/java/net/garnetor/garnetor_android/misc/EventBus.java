/*
 * Static helpers around the greenrobot library's default bus, so registration, unregistration and
 * posting all go through one shared bus.
 */
package net.garnetor.garnetor_android.misc;

import java.util.HashMap;
import java.util.Map;

public class EventBus extends org.greenrobot.eventbus.EventBus {

    /* java.lang.Class -> whether or not it intercepts events */
    private static Map<Class, Boolean> interceptsEventsCache = new HashMap<>();

    public static org.greenrobot.eventbus.EventBus getInstance() {
        // Returns the library's default bus, not an instance of this subclass.
        return org.greenrobot.eventbus.EventBus.getDefault();
    }

    public static void registerIfNeeded(Object subscriber,
                                        boolean shouldRegister) {
        // The library rejects a second registration of the same subscriber, so callers pass a flag
        // to register only when needed.
        if (shouldRegister) {
            getInstance().register(subscriber);
        }
    }

    public static void unregisterIfNeeded(Object subscriber,
                                          boolean shouldUnregister) {
        if (shouldUnregister) {
            getInstance().unregister(subscriber);
        }
    }

    public static void sendDatabaseChanged() {
        EventBus.getInstance().post(new Event.DatabaseChanged());
    }

}
