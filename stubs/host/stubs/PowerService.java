// Stand-in for the device's power service behind one PowerManager: Robolectric's PowerManager
// has no goToSleep of its own, so this records each stand-by request the app makes.
package stubs;

import android.os.IPowerManager;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class PowerService {
    /** Event times of the goToSleep calls made through the PowerManager given to install. */
    public final List<Long> sleeps = new ArrayList<>();

    public PowerService install(PowerManager powerManager) throws ReflectiveOperationException {
        Field service = PowerManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        IPowerManager platform = (IPowerManager) service.get(powerManager);
        service.set(powerManager, Proxy.newProxyInstance(IPowerManager.class.getClassLoader(), new Class<?>[]{IPowerManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("goToSleep")) {
                        sleeps.add((Long) args[0]);
                        return null;
                    }
                    return method.invoke(platform, args);
                }));
        return this;
    }
}
