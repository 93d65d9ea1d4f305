/*
 * Static helpers that forward to finishAndRemoveTask on either activity, or that look up a type in
 * the coroutine class-value cache.
 */
package pl.pw.btool.interf;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.config.ActivityConnection;

public final class BleUart$$ExternalSyntheticApiModelOutline0 {
    public static void m(ActivityConnection activityConnection) {
        activityConnection.finishAndRemoveTask();
    }

    public static void m(ActivityDashboard activityDashboard) {
        activityDashboard.finishAndRemoveTask();
    }

    public static Object m(ClassValueCtorCache$cache$1 classValueCtorCache$cache$1, Class type) {
        return classValueCtorCache$cache$1.get(type);
    }
}
