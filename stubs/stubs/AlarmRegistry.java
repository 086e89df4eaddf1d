package stubs;

import java.util.Hashtable;
import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Stand-in for a handset's alarm registry (MicroEmulator's push registry refuses every alarm).
 * Registered with MicroEmulator's "--impl stubs.AlarmRegistry", it keeps each MIDlet's one
 * alarm time; it does not wake the MIDlet up. Push connections are not supported.
 */
public class AlarmRegistry implements ImplementationInitialization, PushRegistryDelegate, Implementation {
    /** The registered alarm time of each MIDlet class, in milliseconds. */
    public static final Hashtable alarms = new Hashtable();

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Keeps the time as the MIDlet's one alarm, 0 removes it; returns the time it replaced, or 0. */
    public long registerAlarm(String midlet, long time) {
        Long previous = (Long) (time == 0 ? alarms.remove(midlet) : alarms.put(midlet, Long.valueOf(time)));
        return previous == null ? 0 : previous.longValue();
    }

    public void registerConnection(String connection, String midlet, String filter) throws java.io.IOException {
        throw new javax.microedition.io.ConnectionNotFoundException("Push connections are not supported");
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public String[] listConnections(boolean available) {
        return new String[0];
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }
}
