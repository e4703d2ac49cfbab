/*
 * Opens a Panther connection on desktop hardware. A system-wide named mutex lets only one process
 * drive real hardware at a time. createPlatform tries to take the mutex without waiting, and if
 * another process holds it the request becomes an emulation session. It then tries USB, then fiber
 * links, then simulation, as far as the requested platform allows. It derives the multiplexer
 * layout from the connected modules through getMux and passes the mutex to the resulting
 * PlatformPanther for hardware sessions only. getDeviceTypes and getMux convert between a
 * multiplexer layout and the list of per-module device type codes.
 */
package fr.m2m.hal;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.FiberConnection;
import fr.m2m.hal.platform.IPlatformUiHelper;
import fr.m2m.hal.platform.PantherPlatformConnection;
import fr.m2m.hal.platform.PantherPlatformFrameService;
import fr.m2m.hal.platform.PlatformPanther;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

public class CaptureHALPlatformDesktopBuilder implements IPlatformBuilder {
    /**
     * Kernel object name shared by every process on the machine, so all instances of the program
     * contend for the same lock.
     */
    private static final String HAL_MUTEX_NAME = "CAP_HAL_PANTHER_MUTEX";

    @Override
    public IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS muxUS, Optional<IPlatformUiHelper> uiHelperOpt) {
        // Handle opened or created below, then either passed to the platform or released in the
        // finally block.
        WinNT.HANDLE mutex = null;
        boolean emulationPlatform = false;
        // Becomes true only after the platform has been built for a hardware session; until then
        // the finally block releases the mutex.
        boolean mutexKept = false;
        // Set only after entryCreation has run, so leaveCreation is not called for a creation the
        // UI helper never saw.
        boolean entered = false;
            try {
                if (!HwIdentification.get().getPlatform().isDesktop()) {
                    return null;
                }
                // 0x00100000 is the SYNCHRONIZE access right, enough to wait on the mutex. A null
                // result means no other process has created the name yet, so this process creates
                // it.
                mutex = Kernel32.INSTANCE.OpenMutex(0x00100000, false, HAL_MUTEX_NAME);
                if (mutex == null) {
                    // Created without ownership and then taken as an existing one, so that of two
                    // processes creating it at once only one holds the lock.
                    mutex = Kernel32.INSTANCE.CreateMutex(null, false, HAL_MUTEX_NAME);
                    if (mutex == null) {
                        throw new HALException("Failed to create mutex !");
                    }
                }
                // A timeout of zero means the call returns at once with WAIT_OBJECT_0 (0) when the
                // lock is taken, or WAIT_TIMEOUT when another process holds it.
                int value = Kernel32.INSTANCE.WaitForSingleObject(mutex, 0);
                switch (value) {
                    case Kernel32.WAIT_ABANDONED, 0x102: // WAIT_TIMEOUT
                        // Auto : allow a panther-emu session to be launched
                        enumPlatform = EnumPlatform.PANTHER_EMU;
                        break;
                    case 0x0:
                        // OK
                        break;
                    default:
                        // Error !
                        throw new HALException("Failed to lock mutex! Error code:" + value);
                }
                PantherPlatformConnection connection = new PantherPlatformConnection(halRoot);
                boolean connected = false;
                boolean emulation = false;
                boolean fiber = false;
                // Hardware is tried over USB first, and fiber is tried only when USB fails.
                if (enumPlatform == EnumPlatform.PANTHER || enumPlatform == EnumPlatform.AUTO) {
                    connected = connection.connectUSB();
                    if (connected) {
                        emulation = false;
                        fiber = false;
                    } else {
                        try {
                            List<FiberConnection> fiberConnections = connection.loadFiberConnection();
                            if (fiberConnections.isEmpty()) {
                                // When no fiber links are stored, one link built from the
                                // connection's default local address, device address and port is
                                // tried.
                                fiberConnections = Collections.singletonList(new FiberConnection(connection.getDefaultLocalAddress(), connection.getDefaultDeviceAddress(), connection.getDefaultDevicePort()));
                            }
                            connected = connection.connectFiber(fiberConnections);
                            if (connected) {
                                emulation = false;
                                fiber = true;
                            }
                        } catch (IOException e) {
                            // A failure to load the stored fiber links surfaces as an unchecked
                            // exception instead of falling through to simulation.
                            throw new RuntimeException(e);
                        }
                    }
                }
                // AUTO reaches simulation only when neither USB nor fiber connected.
                if ((enumPlatform == EnumPlatform.PANTHER_EMU || enumPlatform == EnumPlatform.AUTO) && !connected) {
                    // MUX_AUTO is resolved from the hardware identification, because
                    // getDeviceTypes has no mapping for it.
                    muxUS = muxUS == EnumMuxUS.MUX_AUTO ? HwIdentification.get().getMuxUS() : muxUS;
                    // For example, MUX_256x256 becomes {2, 2}, which asks the simulator for two
                    // modules of type 2.
                    connected = connection.connectSimu(getDeviceTypes(muxUS));
                    emulation = true;
                    fiber = false;
                }
                // This is copied before the connection check so that the finally block reports the
                // right platform kind even when creation fails.
                emulationPlatform = emulation;
                if (!connected) {
                    throw new RuntimeException("No Panther Device Found");
                }
                final EnumPlatform enumPlatformFinal = emulationPlatform ? EnumPlatform.PANTHER_EMU : EnumPlatform.PANTHER;
                uiHelperOpt.ifPresent(h -> h.entryCreation(enumPlatformFinal));
                entered = true;
                // The layout is rebuilt from the modules actually connected and replaces the
                // requested one. For example, two modules reporting type 4 give MUX_64x256.
                muxUS = getMux(IntStream.range(0, connection.getModuleCount()).map(connection::getDeviceType).toArray());
                // The platform keeps the mutex only for hardware sessions. Emulation sessions and
                // failed creations release it in the finally block.
                PlatformPanther platform = new PlatformPanther(connection, halRoot, tmpRootPCEmu, muxUS, emulation, fiber, emulation ? null : mutex);
                // This is set only after the constructor returns, so a constructor that throws
                // still leads to the mutex being released.
                mutexKept = !emulation;
                return platform;
            } finally {
                // This also covers a hardware request that was downgraded to PANTHER_EMU because
                // the mutex was busy, and AUTO falling back to simulation.
                if (!mutexKept) {
                    Kernel32.INSTANCE.ReleaseMutex(mutex);
                }
                final EnumPlatform enumPlatformFinal = emulationPlatform ? EnumPlatform.PANTHER_EMU : EnumPlatform.PANTHER;
                // Runs on both success and failure once entryCreation has run, so every
                // entryCreation call is paired with a leaveCreation call.
                if (entered) {
                    uiHelperOpt.ifPresent(h -> h.leaveCreation(enumPlatformFinal));
                }
            }
    }

    @Override
    public IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform) {
        switch (enumPlatform) {
            case PANTHER:
            case PANTHER_EMU:
                return new PantherPlatformFrameService();
            case AUTO:
            default:
                return null;
        }
    }
    /**
     * Maps a layout to the device type codes of its modules. Doubled layouts use two identical
     * modules; getMux performs the reverse mapping.
     */
    private static int[] getDeviceTypes(EnumMuxUS mux) {
        switch (mux) {
            case MUX_64x64:
                return new int[]{1}; // MUX64x64
            case MUX_128x128:
                return new int[]{2}; // MUX128x128
            case MUX_256x256:
                return new int[]{2, 2}; // MUX128x128 * 2
            case MUX_16x64:
                return new int[]{3}; // MUX16x64
            case MUX_32x128:
                return new int[]{4}; // MUX32x128
            case MUX_64x256:
                return new int[]{4, 4}; // MUX32x128 * 2
            case MUX_64x128:
                return new int[]{5}; // MUX64x128
            case MUX_128x256:
                return new int[]{5, 5}; // MUX64x128 * 2
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Accepts either one module or two modules of the same type. For example, {2, 2} gives
     * MUX_256x256, while {1, 1}, {2, 4} or three modules throw UnsupportedOperationException.
     */
    private static EnumMuxUS getMux(int[] deviceTypes) {
        if (deviceTypes.length==1) {
            switch (deviceTypes[0]) {
                case 1:
                    return EnumMuxUS.MUX_64x64;
                case 2:
                    return EnumMuxUS.MUX_128x128;
                case 3:
                    return EnumMuxUS.MUX_16x64;
                case 4:
                    return EnumMuxUS.MUX_32x128;
                case 5:
                    return EnumMuxUS.MUX_64x128;
                default:
                    throw new UnsupportedOperationException();
            }
        }
        else if(deviceTypes.length==2 && deviceTypes[0]==deviceTypes[1]) {
            switch (deviceTypes[0]) {
                case 2:
                    return EnumMuxUS.MUX_256x256;
                case 4:
                    return EnumMuxUS.MUX_64x256;
                case 5:
                    return EnumMuxUS.MUX_128x256;
                default:
                    throw new UnsupportedOperationException();
            }
        }else {
            throw new UnsupportedOperationException();
        }
    }

}
