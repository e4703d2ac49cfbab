package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformConnection;

/**
 * A live acquisition platform, as the host application drives it.
 */
public interface IPlatform {
    IPlatformConnection getConnection();

    EnumMuxUS getMuxUS();

    boolean isEmulation();

    /**
     * Releases the connection, and the hardware mutex when this platform holds it.
     */
    void close();
}
