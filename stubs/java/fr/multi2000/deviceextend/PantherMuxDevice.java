/*
 * Stand-in for the device library's multiplexed Panther device (fr.multi2000), which is not here.
 */
package fr.multi2000.deviceextend;

import fr.multi2000.multiplexeur.Multiplexeur;

/**
 * A Panther module behind a multiplexer (16x64, 32x128 or 64x128).
 */
public class PantherMuxDevice extends PantherDevice {
    public PantherMuxDevice(Multiplexeur mux, ESoftwarePlatform softwarePlatform) {
        super(mux, softwarePlatform);
    }
}
