package fr.m2m.capture.modelacqui;

/**
 * Description of one recorded salvo (rafale).
 */
public interface IRafaleAcquiInfo {
    /**
     * Kind of salvo setting; the recordings store its ordinal.
     */
    enum ETypeReglage {
        /**
         * Keep this order: recordings store the ordinal, so reordering or inserting constants
         * changes how old recordings read.
         */
        REGLAGE_PA,
        REGLAGE_TFM,
        REGLAGE_ATFM;

        /**
         * Maps the setting type code of a recording to its constant.
         */
        public static ETypeReglage getTypeFromAcquire(int typeReglage) {
            // A code outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return values()[typeReglage];
        }
    }

    IPorteAcquiInfo[] getPorteAcqui();

    int getNbVoiesReception();

    int getNbTirTotal();

    ETypeReglage getTypeReglage();

    int getTFMWidthPt();

    int getTFMHeightPt();

    int getATFMProfileWidthPt();

    int getATFMProfileHeightPt();

    double getATFMProfileWaterHeight();
}
