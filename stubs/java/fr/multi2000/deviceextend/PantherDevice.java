/*
 * Stand-in for the device library's Panther device (fr.multi2000), whose hardware is not here: it
 * keeps what the platform writes to it - its salvoes (plages) of shots, their sampling, gains,
 * pulses and filters, the channels and delays of each shot, the TFM settings and the coders - and
 * answers its getters from that. The acquisition engine stand-in builds its frames from it.
 */
package fr.multi2000.deviceextend;

import fr.deli.application.errtrace.AppliException;
import fr.m2m.multi2000.sequencer.Coder;
import fr.m2m.multi2000.sequencer.HardDescriptor;
import fr.multi2000.deviceinterface.DacInterface;
import fr.multi2000.deviceinterface.DacNumTFM;
import fr.multi2000.deviceinterface.ETFMMode;
import fr.multi2000.deviceinterface.TFMSettingsBase;
import fr.multi2000.multiplexeur.Multiplexeur;
import fr.multi2000.panther.PantherEprom;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

/**
 * A Panther acquisition module. Salvo settings are set by salvo index; the digitisation getters
 * that take an index take a shot index and answer for the shot's salvo.
 */
public class PantherDevice extends MS8UsMDeviceEx implements HardDescriptor {
    /**
     * The software the device runs for.
     */
    public enum ESoftwarePlatform {
        Capture
    }

    /** Time a module needs between two shots, in µs. */
    private static final double DEAD_TIME_US = 2;

    /**
     * What a salvo holds: times in µs, frequencies in Hz, gains in dB, voltage in V, width in ns.
     */
    private static class Plage {
        int[] shots;
        double frequenceNumerisation;
        double retardNumerisation;
        double longueurNumerisation;
        boolean compressionActif;
        int compressionFactor = 1;
        boolean modeRedresse;
        boolean modeEnveloppe;
        double gainGeneral;
        double gainNumerique;
        int frequenceTir;
        double tension;
        double largeurPulse;
        boolean averageEnable;
        int averageValue = 1;
        int averageMode;
        int[] coeffIir;
        ETFMMode modeTFM;
        int nbVoiesTFM;
        TFMSettingsBase tfmSettings;
    }

    /**
     * What a shot holds, by channel index of the shot.
     */
    private static class Tir {
        final Map<Integer, Integer> pastillesEmission = new TreeMap<>();
        final Map<Integer, Boolean> pulseEnable = new TreeMap<>();
        final Map<Integer, Double> retardsEmission = new TreeMap<>();
        final Map<Integer, Integer> pastillesReception = new TreeMap<>();
        final Map<Integer, Boolean> sommeEnable = new TreeMap<>();
        final Map<Integer, Boolean> saveEnable = new TreeMap<>();
        final Map<Integer, Double> retardsReception = new TreeMap<>();
        double gainNumerique;
        boolean dacNumeriqueActif;
        double[] dacGains;
        double[] dacLongueurs;
        double[] dacSynchro;
    }

    /**
     * The device's register file.
     */
    public class PantherSettings {
        /**
         * Writes the device's settings into panther_registers.txt in a folder.
         */
        public void saveRegisters(String folder) {
            try (PrintWriter out = new PrintWriter(new File(folder, "panther_registers.txt"), "UTF-8")) {
                out.println("serialNumber=" + serialNumber);
                out.println("hexFiles=" + hexFileCPU + " " + hexFileER);
                out.println("coders=" + java.util.Arrays.toString(coderConfigurations) + " " + java.util.Arrays.toString(coderDiviseurs));
                out.println("equalization=" + java.util.Arrays.toString(equalizationGains));
                for (Map.Entry<Integer, Plage> entry : plages.entrySet()) {
                    Plage p = entry.getValue();
                    String key = "salvo." + entry.getKey() + ".";
                    out.println(key + "shots=" + java.util.Arrays.toString(p.shots));
                    out.println(key + "frequenceNumerisation=" + p.frequenceNumerisation);
                    out.println(key + "retardNumerisation=" + p.retardNumerisation);
                    out.println(key + "longueurNumerisation=" + p.longueurNumerisation);
                    out.println(key + "compression=" + (p.compressionActif ? p.compressionFactor : 1));
                    out.println(key + "gainGeneral=" + p.gainGeneral);
                    out.println(key + "gainNumerique=" + p.gainNumerique);
                    out.println(key + "frequenceTir=" + p.frequenceTir);
                    out.println(key + "tension=" + p.tension);
                    out.println(key + "largeurPulse=" + p.largeurPulse);
                    out.println(key + "redresse=" + p.modeRedresse + " enveloppe=" + p.modeEnveloppe);
                    out.println(key + "moyenne=" + (p.averageEnable ? p.averageValue : 1) + " mode " + p.averageMode);
                    out.println(key + "coeffIir=" + java.util.Arrays.toString(p.coeffIir));
                    out.println(key + "modeTFM=" + p.modeTFM + " on " + p.nbVoiesTFM + " channels");
                }
                for (Map.Entry<Integer, Tir> entry : tirs.entrySet()) {
                    Tir t = entry.getValue();
                    String key = "shot." + entry.getKey() + ".";
                    out.println(key + "emission=" + t.pastillesEmission + " " + t.retardsEmission + " pulse " + t.pulseEnable);
                    out.println(key + "reception=" + t.pastillesReception + " " + t.retardsReception + " sum " + t.sommeEnable + " saved " + t.saveEnable);
                    out.println(key + "gainNumerique=" + t.gainNumerique);
                    out.println(key + "dacNumerique=" + t.dacNumeriqueActif + " " + java.util.Arrays.toString(t.dacGains) + " "
                            + java.util.Arrays.toString(t.dacLongueurs) + " synchro " + java.util.Arrays.toString(t.dacSynchro));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write the registers into " + folder, e);
            }
        }
    }

    /**
     * The device's driver library, as the acquisition reads it.
     */
    public class PantherDll {
        /**
         * The counts read on a coder input.
         */
        public int readCodeurDuringAcqui(int coderIndex) throws AppliException {
            if (coderIndex < 0 || coderIndex >= coderCounts.length) {
                throw new AppliException("No coder input " + coderIndex);
            }
            return coderCounts[coderIndex];
        }
    }

    private final Multiplexeur mux;
    private Eprom eprom;
    private int serialNumber;
    private String hexFileCPU;
    private String hexFileER;
    private boolean started;
    private final TreeMap<Integer, Plage> plages = new TreeMap<>();
    private final TreeMap<Integer, Tir> tirs = new TreeMap<>();
    private int nbTirs;
    private final double[] coderDiviseurs = new double[4];
    private final int[] coderConfigurations = new int[4];
    private final int[] coderCounts = new int[5];
    private double[] equalizationGains = new double[0];
    private final Coder[] codersTempsMeca = { new LinearCoder(), new Coder(), new Coder(), new Coder(), new Coder() };
    private final DacInterface dac = new DacInterface();
    private final DacNumTFM dacNumTFM = new DacNumTFM();
    private final PantherSettings pantherSettings = new PantherSettings();
    private final PantherDll dll = new PantherDll();

    public PantherDevice(Multiplexeur mux, ESoftwarePlatform softwarePlatform) {
        this.mux = mux;
    }

    private Plage plage(int salvo) {
        return plages.computeIfAbsent(salvo, k -> new Plage());
    }

    private Tir tir(int shot) {
        return tirs.computeIfAbsent(shot, k -> new Tir());
    }

    /**
     * The salvo a shot belongs to.
     */
    private Plage plageOfShot(int shot) {
        for (Plage p : plages.values()) {
            for (int s : p.shots) {
                if (s == shot) {
                    return p;
                }
            }
        }
        throw new IllegalArgumentException("No salvo holds shot " + shot);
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

    /**
     * The module's pulsers: the channels a shot can emit on at once.
     */
    public int getOuvertureCapteur() {
        return ((PantherEprom) eprom).getNbVoies();
    }

    /**
     * The elements the module reaches through its multiplexer.
     */
    public int getNbVoies() {
        return getOuvertureCapteur() * mux.getRapport();
    }

    /**
     * The elements the module receives on at once, each recorded apart.
     */
    public int getNbVoiesElemMaxi() {
        return getOuvertureCapteur();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Set by the acquisition engine while it runs the device.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Begins a settings update; the stand-in's registers are its fields, written at once.
     */
    public void startSendParam() {
        // nothing to open
    }

    /**
     * Ends a settings update; the stand-in's registers are its fields, so nothing is left to send.
     */
    public void stopSendParam() {
        // nothing to send
    }

    // ---------------------------------------------------------------- salvoes (plages)

    public void removeAllPlage() {
        plages.clear();
        tirs.clear();
        nbTirs = 0;
    }

    public void addPlage(int salvo, int[] shots) {
        plage(salvo).shots = shots.clone();
    }

    /**
     * Counts the shots of all the salvoes, once they are all added.
     */
    public void allPlagesSet() {
        nbTirs = 0;
        for (Plage p : plages.values()) {
            nbTirs += p.shots.length;
        }
    }

    public int getNbPlage() {
        return plages.size();
    }

    /**
     * The indexes of the salvoes.
     */
    public int[] getPlagesIndex() {
        return plages.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public int getNbTirs() {
        return nbTirs;
    }

    /**
     * The shots of a salvo, null for an unknown salvo.
     */
    public int[] getNumTirPlage(int salvo) {
        Plage p = plages.get(salvo);
        return p == null ? null : p.shots.clone();
    }

    public void setFrequenceNumerisaton(int salvo, double frequency) {
        plage(salvo).frequenceNumerisation = frequency;
    }

    /**
     * The sampling frequency of a salvo, in Hz.
     */
    public double getFrequenceNumerisaton(int salvo) {
        return plage(salvo).frequenceNumerisation;
    }

    public void setRetardNumerisation(int salvo, double delay) {
        plage(salvo).retardNumerisation = delay;
    }

    public double getRetardNumerisation(int shot) {
        return plageOfShot(shot).retardNumerisation;
    }

    public void setLongueurNumerisation(int salvo, double length) {
        plage(salvo).longueurNumerisation = length;
    }

    public double getLongueurNumerisation(int shot) {
        return plageOfShot(shot).longueurNumerisation;
    }

    public void setCompressionActif(int salvo, boolean actif) {
        plage(salvo).compressionActif = actif;
    }

    public void setCompressionFactor(int salvo, int factor) {
        plage(salvo).compressionFactor = factor;
    }

    /**
     * The decimation of a shot's samples: its salvo's factor when compression is on, else 1.
     */
    public int getCompressionFactor(int shot) {
        Plage p = plageOfShot(shot);
        return p.compressionActif ? p.compressionFactor : 1;
    }

    /**
     * The samples each shot records: its salvo's length times its frequency, decimated.
     */
    public int[] getLongueurNumerisationPoint() {
        int[] points = new int[nbTirs];
        for (Plage p : plages.values()) {
            for (int shot : p.shots) {
                if (shot < nbTirs) {
                    points[shot] = (int) (p.longueurNumerisation * p.frequenceNumerisation / 1e6) / getCompressionFactor(shot);
                }
            }
        }
        return points;
    }

    /**
     * The bytes a frame's shots take: their 16-bit samples and a 28-byte header each.
     */
    public int getRafaleSize() {
        int size = 0;
        for (int points : getLongueurNumerisationPoint()) {
            size += points * 2 + 28;
        }
        return size;
    }

    private double getDureeTir(Plage p) {
        return p.retardNumerisation + p.longueurNumerisation + p.largeurPulse / 1000 + DEAD_TIME_US;
    }

    /**
     * The time all the shots of a trigger take, in µs.
     */
    public double getDureeTriggerMicroSec() {
        double duration = 0;
        for (Plage p : plages.values()) {
            duration += getDureeTir(p) * p.shots.length;
        }
        return duration;
    }

    /**
     * The highest shot rate the longest shot allows, in MHz.
     */
    public double getFrequenceMax() {
        double longest = DEAD_TIME_US;
        for (Plage p : plages.values()) {
            longest = Math.max(longest, getDureeTir(p));
        }
        return 1 / longest;
    }

    public void setModeRedresse(int salvo, boolean redresse) {
        plage(salvo).modeRedresse = redresse;
    }

    public void setModeEnveloppe(int salvo, boolean enveloppe) {
        plage(salvo).modeEnveloppe = enveloppe;
    }

    /**
     * Whether a shot's signal is an envelope rather than a radio-frequency signal.
     */
    public boolean isModeEnveloppe(int shot) {
        return plageOfShot(shot).modeEnveloppe;
    }

    public void setGainGeneral(int salvo, double gain) {
        plage(salvo).gainGeneral = gain;
    }

    public double getGainGeneral(int salvo) {
        return plage(salvo).gainGeneral;
    }

    public void setGainNumerique(int salvo, double gain) {
        plage(salvo).gainNumerique = gain;
    }

    public double getGainNumerique(int salvo) {
        return plage(salvo).gainNumerique;
    }

    /**
     * The shot rate of a salvo, in Hz.
     */
    public void setFrequenceTir(int salvo, int frequency) {
        plage(salvo).frequenceTir = frequency;
    }

    public int getFrequenceTir(int salvo) {
        return plage(salvo).frequenceTir;
    }

    public void setTensionGenerale(int salvo, double tension) {
        plage(salvo).tension = tension;
    }

    public double getTensionGenerale(int salvo) {
        return plage(salvo).tension;
    }

    public void setLargeurPulseGenerale(int salvo, double width) {
        plage(salvo).largeurPulse = width;
    }

    public double getLargeurPulseGenerale(int salvo) {
        return plage(salvo).largeurPulse;
    }

    public void setAverageChannelEnable(int salvo, boolean enable) {
        plage(salvo).averageEnable = enable;
    }

    public void setAverageChannelValue(int salvo, int value) {
        plage(salvo).averageValue = value;
    }

    public void setAverageChannelMode(int salvo, int mode) {
        plage(salvo).averageMode = mode;
    }

    /**
     * The shots averaged in a salvo.
     */
    public int getAverageChannelValue(int salvo) {
        Plage p = plage(salvo);
        return p.averageEnable ? p.averageValue : 1;
    }

    /**
     * The IIR filter of a salvo; null switches it off.
     */
    public void setCoeffIir(int[] coeff, int salvo) {
        plage(salvo).coeffIir = coeff;
    }

    public int[] getCoeffIir(int salvo) {
        return plage(salvo).coeffIir;
    }

    public void setDacEnable(int salvo, boolean enable) {
        dac.setEnable(salvo, enable);
    }

    public DacInterface getDac() {
        return dac;
    }

    public DacNumTFM getDacNumTFM() {
        return dacNumTFM;
    }

    public void setModeTFM(int salvo, ETFMMode mode, int nbVoies, TFMSettingsBase settings) {
        Plage p = plage(salvo);
        p.modeTFM = mode;
        p.nbVoiesTFM = nbVoies;
        p.tfmSettings = settings;
    }

    private boolean isMode(int salvo, ETFMMode mode) {
        if (salvo >= 0) {
            return plages.containsKey(salvo) && plages.get(salvo).modeTFM == mode;
        }
        return plages.values().stream().anyMatch(p -> p.modeTFM == mode);
    }

    /**
     * Whether a salvo, or any salvo for -1, is a TFM salvo.
     */
    public boolean isModeTFMActive(int salvo) {
        return isMode(salvo, ETFMMode.TFM_FULL_RECEPT);
    }

    /**
     * Whether a salvo, or any salvo for -1, is an ATFM salvo.
     */
    public boolean isModeATFMActive(int salvo) {
        return isMode(salvo, ETFMMode.ATFM_FULL_RECEPT);
    }

    public TFMSettingsBase getTFMSettingsEditable(int salvo) {
        return plage(salvo).tfmSettings;
    }

    // ---------------------------------------------------------------- shots (tirs)

    public void setPastilleEmission(int shot, int channel, int element) {
        tir(shot).pastillesEmission.put(channel, element);
    }

    public void setPulseEnable(int shot, int channel, boolean enable) {
        tir(shot).pulseEnable.put(channel, enable);
    }

    public void setRetardEmissionDetail(int salvo, int shot, int channel, double delay) {
        tir(shot).retardsEmission.put(channel, delay);
    }

    public void setPastilleReception(int shot, int channel, int element) {
        tir(shot).pastillesReception.put(channel, element);
    }

    public void setSommeEnable(int shot, int channel, boolean enable) {
        tir(shot).sommeEnable.put(channel, enable);
    }

    /**
     * Whether a received channel of a shot is recorded apart.
     */
    public void setSaveEnable(int shot, int channel, boolean enable) {
        tir(shot).saveEnable.put(channel, enable);
    }

    public void setRetardReception(int shot, int channel, double delay) {
        tir(shot).retardsReception.put(channel, delay);
    }

    public void setGainNumeriqueTir(int shot, double gain) {
        tir(shot).gainNumerique = gain;
    }

    public double getGainNumeriqueTir(int shot) {
        return tir(shot).gainNumerique;
    }

    public void setDacNumeriqueActif(int shot, boolean actif) {
        tir(shot).dacNumeriqueActif = actif;
    }

    /**
     * The digital TCG of a shot: a gain in dB held for each length in µs.
     */
    public void setDacNumerique(int shot, int device, double[] gains, double[] longueurs) {
        tir(shot).dacGains = gains.clone();
        tir(shot).dacLongueurs = longueurs.clone();
    }

    /**
     * Synchronises a shot's digital TCG on a gate: its window in µs and its threshold.
     */
    public void setSynchroDacNumerique(int shot, int device, double start, double end, double threshold, boolean enable) {
        tir(shot).dacSynchro = enable ? new double[] { start, end, threshold } : null;
    }

    /**
     * The device's parameters by name: "saveEnables" gives, per shot, which received channels are
     * recorded apart; null when the device has no shot.
     */
    public Object getParam(String name) {
        if (!"saveEnables".equals(name) || nbTirs == 0) {
            return null;
        }
        boolean[][] saveEnables = new boolean[nbTirs][];
        for (int shot = 0; shot < nbTirs; shot++) {
            Map<Integer, Boolean> saved = tir(shot).saveEnable;
            saveEnables[shot] = new boolean[saved.isEmpty() ? 0 : java.util.Collections.max(saved.keySet()) + 1];
            for (Map.Entry<Integer, Boolean> entry : saved.entrySet()) {
                saveEnables[shot][entry.getKey()] = entry.getValue();
            }
        }
        return saveEnables;
    }

    public void setEqualizationDigitalGain(int device, double[] gains) {
        equalizationGains = gains.clone();
    }

    // ---------------------------------------------------------------- coders and trigger

    /**
     * The trigger divider of an input: the timer frequency in Hz for input 0, the step in counts
     * for coder inputs 1 to 3.
     */
    public void setCoderDiviseur(int input, double value) {
        coderDiviseurs[input] = value;
    }

    public double getCoderDiviseur(int input) {
        return coderDiviseurs[input];
    }

    /**
     * How a coder input counts: 0 in quadrature, 1 clock and direction.
     */
    public void setConfigurationCoder(int coder, int mode) {
        coderConfigurations[coder] = mode;
    }

    /**
     * The time coder, then the coders of inputs 1 to 4.
     */
    public Coder[] getCodersTempsMeca() {
        return codersTempsMeca;
    }

    /**
     * Sets the counts a coder input reads, as a scanner moving it would.
     */
    public void setCoderCount(int coderIndex, int count) {
        coderCounts[coderIndex] = count;
    }

    public PantherSettings getPantherSettings() {
        return pantherSettings;
    }

    public PantherDll getDll() {
        return dll;
    }
}
