/*
 * Stand-in for the Panther USB/fiber driver wrapper (fr.multi2000), whose device and native driver
 * are not here. It never sends traffic: USB finds as many modules as the system property
 * panther.usb.modules says (none by default), fiber finds a module only at a loopback address that
 * the system property panther.fiber.modules lists (comma separated), and simulation gives the
 * modules asked for.
 */
package fr.multi2000.panther.drvusb;

import com.sun.jna.Pointer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The driver of the connected modules.
 */
public final class JDrvUsbPanther {
    private static final JDrvUsbPanther INSTANCE = new JDrvUsbPanther();

    /** One entry per connected module: its fiber address, or null over USB or in simulation. */
    private final List<String> modules = new ArrayList<>();

    private JDrvUsbPanther() {
    }

    public static JDrvUsbPanther getInstance() {
        return INSTANCE;
    }

    /**
     * Connects the USB modules (mode 0) or count simulated modules (mode 1).
     *
     * @return the count of modules connected
     */
    public synchronized int detect(int mode, int count) {
        modules.clear();
        int found = mode == 1 ? count : Integer.getInteger("panther.usb.modules", 0);
        for (int i = 0; i < found; i++) {
            modules.add(null);
        }
        return found;
    }

    /**
     * Connects the modules that answer at the given addresses.
     *
     * @return the count of modules connected
     */
    public synchronized int detectFibre(int[] localIP, String[] moduleAddresses, int[] ports) {
        modules.clear();
        List<String> answering = Arrays.asList(System.getProperty("panther.fiber.modules", "").split(","));
        for (String address : moduleAddresses) {
            if (answering.contains(address) && isLoopback(address)) {
                modules.add(address);
            }
        }
        return modules.size();
    }

    private static boolean isLoopback(String address) {
        try {
            return InetAddress.getByName(address).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public synchronized void disconnect() {
        modules.clear();
    }

    public synchronized Pointer getHandle(int moduleIndex) {
        return new Pointer(moduleIndex + 1L);
    }

    /**
     * Restarts the communication firmware of a module; the stand-in's modules always run.
     */
    public void resetComFW(Pointer handle) {
        // nothing to restart
    }

    /**
     * The connected modules, by their fiber address (null over USB or in simulation).
     */
    public synchronized List<String> getModules() {
        return new ArrayList<>(modules);
    }
}
