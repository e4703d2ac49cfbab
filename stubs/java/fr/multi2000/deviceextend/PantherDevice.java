/*
 * Stand-in for the device library's Panther device (fr.multi2000), whose hardware is not here: it
 * keeps what the platform writes to it and answers its getters from that.
 */
package fr.multi2000.deviceextend;

import fr.multi2000.multiplexeur.Multiplexeur;

/**
 * A Panther acquisition module.
 */
public class PantherDevice extends MS8UsMDeviceEx {
    /**
     * The software the device runs for.
     */
    public enum ESoftwarePlatform {
        Capture
    }

    private final Multiplexeur mux;
    private Eprom eprom;
    private int serialNumber;
    private String hexFileCPU;
    private String hexFileER;

    public PantherDevice(Multiplexeur mux, ESoftwarePlatform softwarePlatform) {
        this.mux = mux;
    }

    public Multiplexeur getMux() {
        return mux;
    }

    public Eprom getEprom() {
        return eprom;
    }

    public void setEprom(Eprom eprom) {
        this.eprom = eprom;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setHexFileCPU(String hexFileCPU) {
        this.hexFileCPU = hexFileCPU;
    }

    public void setHexFileER(String hexFileER) {
        this.hexFileER = hexFileER;
    }
}
