/*
 * Stand-in for the device library's Panther configuration manager (fr.multi2000), which is not
 * here.
 */
package fr.multi2000.panther;

import fr.multi2000.chassisextend.ChassisServerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the configuration of the connected modules.
 */
public final class PanthersManager {
    private static final PanthersManager INSTANCE = new PanthersManager();

    private PanthersManager() {
    }

    public static PanthersManager getInstance() {
        return INSTANCE;
    }

    /**
     * A slave module (master/slave mode 2) is driven through its master: the configuration keeps
     * one device per master or single module.
     */
    public ChassisServerEx.StructInitApp[] validConfiguration(ChassisServerEx.StructInitApp[] initApps) {
        List<ChassisServerEx.StructInitApp> devices = new ArrayList<>();
        for (ChassisServerEx.StructInitApp initApp : initApps) {
            if (((PantherEprom) initApp.eprom).getMasterSlaveMode() != 2) {
                devices.add(initApp);
            }
        }
        return devices.toArray(new ChassisServerEx.StructInitApp[0]);
    }
}
