/*
 * Stand-in for the EEPROM library wrapper (fr.m2m.multi2000), whose native library is not here:
 * it gives one EEPROM handle per module the driver connected.
 */
package fr.m2m.multi2000.eprom;

import fr.multi2000.panther.drvusb.JDrvUsbPanther;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the EEPROM of the connected modules.
 */
public final class EpromNative {
    private static final EpromNative DLL = new EpromNative();

    private List<String> modules = new ArrayList<>();

    private EpromNative() {
    }

    public static EpromNative getDll() {
        return DLL;
    }

    /**
     * Takes the modules the driver has connected.
     */
    public synchronized void detectHardware() {
        modules = JDrvUsbPanther.getInstance().getModules();
    }

    /**
     * Fills one handle per module, from 1.
     */
    public synchronized void fillEpromPtr(long[] handles) {
        for (int i = 0; i < handles.length && i < modules.size(); i++) {
            handles[i] = i + 1L;
        }
    }

    synchronized int getModuleCount() {
        return modules.size();
    }

    synchronized String getModuleAddress(long handle) {
        return modules.get((int) handle - 1);
    }
}
