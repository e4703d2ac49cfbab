/*
 * Stand-in for the device library's EEPROM record (fr.multi2000), which is not here.
 */
package fr.multi2000.deviceextend;

/**
 * What a module's EEPROM holds for every device: its serial number and calibration date (all 0
 * when the module was never calibrated).
 */
public class Eprom {
    private int serialNumber;
    private int anneeEtalonnage;
    private int moisEtalonnage;
    private int jourEtalonnage;

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getAnneeEtalonnage() {
        return anneeEtalonnage;
    }

    public int getMoisEtalonnage() {
        return moisEtalonnage;
    }

    public int getJourEtalonnage() {
        return jourEtalonnage;
    }
}
