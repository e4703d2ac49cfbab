/*
 * Shared integer identifiers for gates and salvos; the class holds only constants and cannot be
 * instantiated.
 */
package fr.m2m.hal.util;

public class ModelConstants
{
    public static final int NUMERIZATION_GATE_ID = 32;
    public static final int SYNCHRO_GATE_ID = 31;
    public static final int ATFM_PROFIL_GATE_ID = 30;
    public static final int ATFM_SPECIMEN_GATE_ID = 29;
    public static final int DELTA_2_1_GATE_ID = 16;
    public static final int DELTA_3_1_GATE_ID = 17;
    public static final int DELTA_3_2_GATE_ID = 18;
    public static final int DELTA_4_1_GATE_ID = 19;
    public static final int DELTA_4_2_GATE_ID = 20;
    public static final int DELTA_4_3_GATE_ID = 21;
    /**
     * The delta gates take the contiguous ids 16 to 21, so this lower bound equals the first of
     * them.
     */
    public static final int MIN_SPECIAL_GATE_ID = DELTA_2_1_GATE_ID;
    public static final int BASIC_GATE_ID_COUNT = 4;

    /**
     * Both lie above every gate id defined here, the highest being 32.
     */
    public static final int CURRENT_GATE_ID = 100;
    public static final int ALL_GATES_ID = 101;

    public static final int ALL_SALVOS_ID = -1;
    private ModelConstants()
    {
    }

}
