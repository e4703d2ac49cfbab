package fr.m2m.hal.settings.data.interfaces.base;

/**
 * The coder inputs of the settings.
 */
public interface ICoder {
    /**
     * Takes one of the three ECoderInput values.
     */
    ICoderInput getCoderInput(ECoderInput input);
}
