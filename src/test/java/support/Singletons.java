/*
 * Restores the SDK modules listed here to their first state between tests by nulling, through
 * reflection, every static field whose type is the class itself, so the next getInstance builds a
 * fresh one. HttpManager is un-initialised before its field is cleared.
 */
package support;

import com.nornezo.module.http.HttpManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The SDK's modules are process-wide singletons that keep the first test's Application: each test
 * starts from none.
 */
public final class Singletons {
    /**
     * Each name must resolve on the test classpath; Class.forName throws otherwise, and reset
     * fails.
     */
    private static final String[] CLASSES = {
        "com.nornezo.tvplayersdk.module.UserCenterModule",
        "com.nornezo.tvplayersdk.module.ADModule",
        "com.nornezo.module.datafetch.DataFetcher",
        "com.nornezo.module.http.HttpManager",
        "com.nornezo.module.msgqueue.MessageDispatcher",
        "com.nornezo.module.log.LogManager",
        "com.nornezo.tvplayersdk.player.cache.CacheServerManager",
        "com.nornezo.tvplayersdk.player.cache.PluginInstaller",
        "app.player.data.PlayStatistics",
        "app.player.data.LoginStatistics",
        "app.player.data.GridsumTracker",
    };

    private Singletons() {
    }

    public static void reset() throws ReflectiveOperationException {
        // Runs before the loop clears HttpManager's field; once cleared, the live instance could
        // no longer be reached to release what it holds.
        HttpManager.getInstance().unInit();
        for (String name : CLASSES) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                // Only fields of exactly the class's own type are cleared; fields of a subtype or
                // an interface type are left alone.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    // Setting through reflection works only on non-final static fields; a static
                    // final holder makes set throw IllegalAccessException.
                    field.set(null, null);
                }
            }
        }
    }
}
