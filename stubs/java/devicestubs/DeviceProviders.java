// Registers the stand-ins for the device's contacts and calendar providers (which Robolectric does
// not have) under their real authorities, the way Robolectric registers providers. Called by the
// tests and by the start runner on the Robolectric host; Robolectric is only on their class path.
package devicestubs;

import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.lang.reflect.Method;

public class DeviceProviders {
    /** Robolectric.setupContentProvider for com.android.contacts and com.android.calendar. */
    public static void register() {
        try {
            Method setup = Class.forName("org.robolectric.Robolectric").getMethod("setupContentProvider", Class.class, String.class);
            setup.invoke(null, ContactsStandInProvider.class, ContactsContract.AUTHORITY);
            setup.invoke(null, CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric is needed to register the device providers", e);
        }
    }
}
