package fr.m2m.hal.exceptions;

/**
 * Settings that the generator cannot apply.
 */
public class HALSettingsGeneratorDataInvalidException extends HALException {
    /**
     * A subtype of HALException, so its handlers catch this too.
     */
    public HALSettingsGeneratorDataInvalidException(String message) {
        super(message);
    }
}
