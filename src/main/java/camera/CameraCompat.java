/*
 * Looks up the hidden hardware service through ServiceManager, and its setFlashlightEnabled
 * method, by reflection once at class load. Any failure along the way leaves both fields null.
 * invoke then calls a method and swallows every exception.
 */
package camera;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * The flashlight switch of the old hardware service, found by reflection: target is the service and
 * method its setFlashlightEnabled(boolean); both are null where the platform has none.
 */
public final class CameraCompat {
    public static final Object target;
    public static final Method method;

    static {
        Object service = null;
        Method setter = null;
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "hardware");
            Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
            service = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
            // Looked up on the runtime class of the returned proxy, so it must be a public method
            // of that class.
            setter = service.getClass().getMethod("setFlashlightEnabled", boolean.class);
        } catch (Exception e) {
            service = null;
            setter = null;
        }
        target = service;
        method = setter;
    }

    // Calls method on target; a failed call is ignored and gives null.
    public static Object invoke(Object target, Method method, Object[] args) {
        // A null method or target raises NullPointerException inside the try, so the call quietly
        // gives null with no effect.
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
