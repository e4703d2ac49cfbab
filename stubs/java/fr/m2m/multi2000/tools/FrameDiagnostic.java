/*
 * Stand-in for the acquisition engine's frame diagnostic (fr.m2m.multi2000), which is not here: it
 * only keeps which engine it watches and whether diagnostics are on.
 */
package fr.m2m.multi2000.tools;

import fr.m2m.multi2000.sequencer.AcquisitionEngine;

/**
 * Diagnostics of the frames of an engine.
 */
public final class FrameDiagnostic {
    private static final FrameDiagnostic INSTANCE = new FrameDiagnostic();

    private AcquisitionEngine acquisitionEngine;
    private boolean diagnosticAvailable;

    private FrameDiagnostic() {
    }

    public static FrameDiagnostic getInstance() {
        return INSTANCE;
    }

    public void setAcquisitionEngine(AcquisitionEngine acquisitionEngine) {
        this.acquisitionEngine = acquisitionEngine;
    }

    public void setDiagnosticAvailable(boolean diagnosticAvailable) {
        this.diagnosticAvailable = diagnosticAvailable;
    }
}
