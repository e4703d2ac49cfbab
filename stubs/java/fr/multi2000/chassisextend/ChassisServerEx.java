/*
 * Stand-in for the device library's chassis server (fr.multi2000), which is not here: only the
 * record that describes a module to initialise.
 */
package fr.multi2000.chassisextend;

import fr.multi2000.deviceextend.Eprom;

/**
 * The chassis of the acquisition modules.
 */
public class ChassisServerEx {
    /**
     * What a module is initialised from.
     */
    public static class StructInitApp {
        public Eprom eprom;
        public int typeApp;
        public int nbVoies;
        public String muxFileAuto;
        public String hexFileCPU;
        public String hexFileER;
    }
}
