package tr.net.lorlabex.facebookanalyzer;

import java.lang.reflect.Field;

import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.EngagementAnalyzer;

/**
 * Robolectric keeps static fields between tests of one run, while each test gets a new app: the
 * app's singletons are dropped so that each test opens its own database and preferences.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{AnalyzerDatabase.class, AppPreferences.class, EngagementAnalyzer.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
