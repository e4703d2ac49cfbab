package fr.m2m.hal.platform;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.deli.application.errtrace.AppliException;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.exceptions.HALException;
import fr.multi2000.deviceextend.PantherDevice;

import java.io.File;

/**
 * The live Panther platform over the connected modules, driven as one device. A hardware session
 * holds the HAL mutex until the platform is closed.
 */
public class PlatformPanther implements IPlatform {
    private final IPlatformConnection connection;
    private final File halRoot;
    private final File tmpRoot;
    private final EnumMuxUS muxUS;
    private final boolean emulation;
    private final boolean fiber;
    private WinNT.HANDLE mutex;
    private final PantherDevice device;

    public PlatformPanther(IPlatformConnection connection, File halRoot, File tmpRoot, EnumMuxUS muxUS, boolean emulation, boolean fiber, WinNT.HANDLE mutex) {
        this.connection = connection;
        this.halRoot = halRoot;
        this.tmpRoot = tmpRoot;
        this.muxUS = muxUS;
        this.emulation = emulation;
        this.fiber = fiber;
        this.mutex = mutex;
        try {
            this.device = connection.createDevices().get(0);
        } catch (AppliException e) {
            throw new HALException("Cannot create the Panther device: " + e.getMessage());
        }
    }

    public PantherDevice getDevice() {
        return device;
    }

    @Override
    public IPlatformConnection getConnection() {
        return connection;
    }

    @Override
    public EnumMuxUS getMuxUS() {
        return muxUS;
    }

    @Override
    public boolean isEmulation() {
        return emulation;
    }

    public boolean isFiber() {
        return fiber;
    }

    @Override
    public void close() {
        connection.disconnect();
        if (mutex != null) {
            Kernel32.INSTANCE.ReleaseMutex(mutex);
            mutex = null;
        }
    }
}
