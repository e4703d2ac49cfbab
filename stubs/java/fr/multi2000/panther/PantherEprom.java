/*
 * Stand-in for the device library's Panther EEPROM record (fr.multi2000), which is not here.
 */
package fr.multi2000.panther;

import fr.multi2000.deviceextend.Eprom;

/**
 * What the EEPROM of a Panther module holds.
 */
public class PantherEprom extends Eprom {
    /**
     * One card of the module.
     */
    public static class Card {
        public int revision = 1;
    }

    private int typeAppareil;
    private int nbVoies;
    private int masterSlaveMode;
    private int associatedSerial;
    private int indexSimulation = -1;
    private int[] ipAddress = { 0, 0, 0, 0 };
    private final Card er1Card = new Card();
    private final Card er2Card = new Card();
    private final Card comCard = new Card();

    /**
     * @param handle the EEPROM handle it is read through (0 for a simulated module)
     */
    public PantherEprom(long handle) {
        // the stand-in's EEPROM holds its values itself
    }

    public String getDeviceName() {
        return indexSimulation >= 0 ? "PANTHER_SIMU" : "PANTHER";
    }

    public int getDeviceRevision() {
        return 1;
    }

    public int getCarteCPURevision() {
        return 1;
    }

    public int getNbCardER() {
        return 2;
    }

    public Card getEr1Card() {
        return er1Card;
    }

    public Card getEr2Card() {
        return er2Card;
    }

    public Card getComCard() {
        return comCard;
    }

    public boolean isPantherEvo() {
        return false;
    }

    /**
     * The module's MAC address, from its serial number.
     */
    public int[] getMacAddress() {
        return new int[] { 0x00, 0x50, 0xc2, 0x4e, (getSerialNumber() >> 8) & 0xff, getSerialNumber() & 0xff };
    }

    public int[] getIPAddress() {
        return ipAddress.clone();
    }

    public void setIPAddress(int[] ipAddress) {
        this.ipAddress = ipAddress.clone();
    }

    public int getTypeAppareil() {
        return typeAppareil;
    }

    public void setTypeAppareil(int typeAppareil) {
        this.typeAppareil = typeAppareil;
    }

    public int getNbVoies() {
        return nbVoies;
    }

    public void setNbVoies(int nbVoies) {
        this.nbVoies = nbVoies;
    }

    /**
     * 0: single module, 1: master, 2: slave.
     */
    public int getMasterSlaveMode() {
        return masterSlaveMode;
    }

    public void setMasterSlaveMode(int masterSlaveMode) {
        this.masterSlaveMode = masterSlaveMode;
    }

    /**
     * The serial number of the master of a slave module.
     */
    public int getAssociatedSerial() {
        return associatedSerial;
    }

    public void setAssociatedSerial(int associatedSerial) {
        this.associatedSerial = associatedSerial;
    }

    public void setIndexSimulation(int indexSimulation) {
        this.indexSimulation = indexSimulation;
    }
}
