package fr.m2m.hal.fw.tools;

import fr.m2m.hal.platform.IPlatformTools;

/**
 * What every firmware computes for the host.
 */
public interface IFwTools {
    /**
     * Every firmware's tools reach the platform's computations through this.
     */
    IPlatformTools getPlatformTools();
}
