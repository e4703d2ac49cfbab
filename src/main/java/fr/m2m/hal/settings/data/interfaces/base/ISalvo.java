package fr.m2m.hal.settings.data.interfaces.base;

import java.util.List;

/**
 * A phased-array salvo, with its gates.
 */
public interface ISalvo extends ISalvoBase {
    /**
     * Narrows the shot type so phased-array shots give their TCG curve.
     */
    @Override
    ITimeslot getTimeslot(int timeslotIndex);

    List<IGate> getGates();

    ESignalType getSignalType();
}
