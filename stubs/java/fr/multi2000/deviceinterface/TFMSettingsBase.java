/*
 * Stand-in for the device interface library's TFM settings (fr.multi2000), which is not here: the
 * image processing parameters a TFM or ATFM salvo sends to the device. An image's size in pixels
 * follows the raw zone set for it.
 */
package fr.multi2000.deviceinterface;

import fr.m2m.maths.Zone2D;

/**
 * The TFM settings of a salvo: general parameters, the material image, the coupling (water) image
 * of an ATFM salvo and the ATFM profiler.
 */
public class TFMSettingsBase {
    /**
     * Parameters common to the images.
     */
    public static class TfmParametresGeneraux {
        private double frequency;

        /**
         * The sampling frequency, in Hz.
         */
        public void setFrequency(double frequency) {
            this.frequency = frequency;
        }
    }

    /**
     * Parameters of one image: its time-of-flight grids, its signals, and its pixel positions.
     */
    public static class TfmParametresZone {
        private Zone2D zone = new Zone2D();
        private int grids;
        private double speed;
        private double waterHeight;
        private double[] v_tof;
        private double[] v_xp;
        private double[] v_zp;
        private double[] v_delays;
        private int[] v_weights;
        private int[] v_emitters;
        private int[] v_receivers;
        private int[] v_contributors;
        private int[] v_bounds_per_column;

        public int getTFMWidthPt() {
            return zone.getCountX();
        }

        public int getTFMHeightPt() {
            return zone.getCountY();
        }

        public int getGrids() {
            return grids;
        }

        public void setGrids(int grids) {
            this.grids = grids;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public double getWaterHeight() {
            return waterHeight;
        }

        public void setWaterHeight(double waterHeight) {
            this.waterHeight = waterHeight;
        }

        public double[] getV_tof() {
            return v_tof;
        }

        public void setV_tof(double[] v_tof) {
            this.v_tof = v_tof;
        }

        public double[] getV_xp() {
            return v_xp;
        }

        public void setV_xp(double[] v_xp) {
            this.v_xp = v_xp;
        }

        public double[] getV_zp() {
            return v_zp;
        }

        public void setV_zp(double[] v_zp) {
            this.v_zp = v_zp;
        }

        public double[] getV_delays() {
            return v_delays;
        }

        public void setV_delays(double[] v_delays) {
            this.v_delays = v_delays;
        }

        public void setV_weights(int[] v_weights) {
            this.v_weights = v_weights;
        }

        public void setV_emitters(int[] v_emitters) {
            this.v_emitters = v_emitters;
        }

        public void setV_receivers(int[] v_receivers) {
            this.v_receivers = v_receivers;
        }

        public void setV_contributors(int[] v_contributors) {
            this.v_contributors = v_contributors;
        }

        public void setV_bounds_per_column(int[] v_bounds_per_column) {
            this.v_bounds_per_column = v_bounds_per_column;
        }
    }

    /**
     * Parameters of the ATFM profiler, which finds the surface in the coupling image.
     */
    public static class TfmParametresAdapt {
        private double gainNumCouplant;
        private int order;
        private double range;
        private double threshold;
        private double tilt;
        private double[] v_xe;
        private double[] v_ze;

        public void setGainNumCouplant(double gainNumCouplant) {
            this.gainNumCouplant = gainNumCouplant;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public void setRange(double range) {
            this.range = range;
        }

        public void setThreshold(double threshold) {
            this.threshold = threshold;
        }

        public void setTilt(double tilt) {
            this.tilt = tilt;
        }

        /**
         * The X positions of the probe's elements, in mm.
         */
        public double[] getV_xe() {
            return v_xe;
        }

        public void setV_xe(double[] v_xe) {
            this.v_xe = v_xe;
        }

        /**
         * The Z positions of the probe's elements, in mm.
         */
        public double[] getV_ze() {
            return v_ze;
        }

        public void setV_ze(double[] v_ze) {
            this.v_ze = v_ze;
        }
    }

    private final TfmParametresGeneraux tfmParametresGeneraux = new TfmParametresGeneraux();
    private final TfmParametresZone tfmParametresMateriau = new TfmParametresZone();
    private final TfmParametresZone tfmParametresCouplant = new TfmParametresZone();
    private final TfmParametresAdapt tfmParametresAdapt = new TfmParametresAdapt();
    private double coeffNormalisationCapture = 1;
    private double delay;
    private boolean envelope;
    private boolean isATFM;

    public TfmParametresGeneraux getTfmParametresGeneraux() {
        return tfmParametresGeneraux;
    }

    public TfmParametresZone getTfmParametresMateriau() {
        return tfmParametresMateriau;
    }

    public TfmParametresZone getTfmParametresCouplant() {
        return tfmParametresCouplant;
    }

    public TfmParametresAdapt getTfmParametresAdapt() {
        return tfmParametresAdapt;
    }

    public void setZoneMmRawMateriau(Zone2D zone) {
        tfmParametresMateriau.zone = zone;
    }

    public void setZoneMmRawCouplant(Zone2D zone) {
        tfmParametresCouplant.zone = zone;
    }

    public void setCoeffNormalisationCapture(double coeffNormalisationCapture) {
        this.coeffNormalisationCapture = coeffNormalisationCapture;
    }

    public void setDelay(double delay) {
        this.delay = delay;
    }

    public void setEnvelope(boolean envelope) {
        this.envelope = envelope;
    }

    public boolean isATFM() {
        return isATFM;
    }

    public void setIsATFM(boolean isATFM) {
        this.isATFM = isATFM;
    }
}
