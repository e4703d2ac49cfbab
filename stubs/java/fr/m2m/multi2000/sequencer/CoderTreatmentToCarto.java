/*
 * Stand-in for the acquisition engine's coder treatment for mapping (fr.m2m.multi2000), which is
 * not here: it holds the coders and transformers a recording positions its frames with.
 */
package fr.m2m.multi2000.sequencer;

import fr.m2m.meca.transformer.CodersPluggedTransformer;

/**
 * Positions each recorded frame from its coders.
 */
public class CoderTreatmentToCarto implements Treatment {
    private final Coder[] coders;
    private boolean[] codersStates;
    private boolean[] t1DataKeptStates;
    private CodersPluggedTransformer mecaTransformer;
    private CodersPluggedTransformer timeTransformer;

    public CoderTreatmentToCarto(Coder[] coders) {
        this.coders = coders;
    }

    public void setCodersStates(boolean[] codersStates) {
        this.codersStates = codersStates.clone();
    }

    public void setT1DataKeptStates(boolean[] t1DataKeptStates) {
        this.t1DataKeptStates = t1DataKeptStates.clone();
    }

    public void setMecaTransformer(CodersPluggedTransformer mecaTransformer) {
        this.mecaTransformer = mecaTransformer;
    }

    public void setTimeTransformer(CodersPluggedTransformer timeTransformer) {
        this.timeTransformer = timeTransformer;
    }
}
