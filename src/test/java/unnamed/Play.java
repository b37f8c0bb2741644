package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts current.RPGMIDlet in MicroEmulator's headless host (memory RMS) and runs a
 * static method of a test class inside the MIDlet's own class loader, where the game's statics live.
 */
final class Play {
    static void run(String className, String method) throws Throwable {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "current.RPGMIDlet"});
        }
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(100);
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Method m = loader.loadClass(className).getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        try {
            m.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
