/*
 * Stand-in for the device library's multi-device descriptor (fr.multi2000), which is not here.
 */
package fr.multi2000.deviceextend;

/**
 * The devices one acquisition engine drives.
 */
public class HardDescriptorMultiApp {
    private PantherDevice[] appareils = new PantherDevice[0];

    public PantherDevice[] getAppareils() {
        return appareils.clone();
    }

    public void setAppareils(PantherDevice[] appareils) {
        this.appareils = appareils.clone();
    }
}
