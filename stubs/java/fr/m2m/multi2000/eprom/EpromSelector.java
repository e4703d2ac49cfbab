/*
 * Stand-in for the EEPROM reader of the device library (fr.m2m.multi2000), which is not here: the
 * stand-in's modules are Panther 64x128 modules (device type 21, 64 channels), the first of several
 * being the master of the others.
 */
package fr.m2m.multi2000.eprom;

import fr.deli.application.errtrace.AppliException;
import fr.multi2000.deviceextend.Eprom;
import fr.multi2000.panther.PantherEprom;

/**
 * Reads the EEPROM behind a handle.
 */
public final class EpromSelector {
    private static final int FIRST_SERIAL = 4100;

    private EpromSelector() {
    }

    public static Eprom createEprom(EpromNative dll, long handle, boolean fiber, int moduleIndex) throws AppliException {
        if (handle <= 0 || handle > dll.getModuleCount()) {
            throw new AppliException("No EEPROM behind handle " + handle);
        }
        PantherEprom eprom = new PantherEprom(handle);
        eprom.setTypeAppareil(21);
        eprom.setNbVoies(64);
        eprom.setSerialNumber(FIRST_SERIAL + moduleIndex);
        eprom.setAssociatedSerial(FIRST_SERIAL);
        eprom.setMasterSlaveMode(dll.getModuleCount() == 1 ? 0 : moduleIndex == 0 ? 1 : 2);
        String address = dll.getModuleAddress(handle);
        if (fiber && address != null) {
            String[] bytes = address.split("\\.");
            eprom.setIPAddress(new int[] { Integer.parseInt(bytes[0]), Integer.parseInt(bytes[1]), Integer.parseInt(bytes[2]), Integer.parseInt(bytes[3]) });
        }
        return eprom;
    }
}
