/*
 * Describes the frame of a capture that records only the coder and trigger. It keeps the engine
 * and platform but no fifo descriptor, and answers from no field at all: frame id 0, no salvos,
 * data ids or shots, a zero trigger address and size, and no signal or peak data.
 */
package fr.m2m.hal.platform.access;

import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;

import java.util.Collections;
import java.util.Set;

/**
 * The frame of a coder-only capture, which holds only the trigger: no salvo, no data.
 */
public class PantherFrameInfoCoder extends PantherFrameInfo {
    /**
     * Only the engine and platform are set here, since no fifo descriptor is given; the getters
     * overridden below answer without one.
     */
    public void init(AcquisitionEngine engine, PlatformPanther platform) {
        this.engine = engine;
        this.platform = platform;
    }

    /**
     * The capture reads the live trigger, always frame 0.
     */
    @Override
    public long getFrameId() {
        return 0;
    }

    @Override
    public Set<Integer> getSalvoIds() {
        return Collections.emptySet();
    }

    @Override
    public Set<Integer> getDataIds(int salvoIndex) {
        return Collections.emptySet();
    }

    @Override
    public int getShotCount(int salvoIndex) {
        return 0;
    }

    @Override
    public long getTriggerAddress(int frameId) {
        // Zero address with zero size: the frame carries no trigger bytes to copy.
        return 0;
    }

    @Override
    public int getTriggerSize(int frameId) {
        return 0;
    }

    @Override
    public boolean hasSignalData(int salvoIndex, int dataId) {
        return false;
    }

    @Override
    public boolean hasPeakData(int salvoId, int dataId) {
        return false;
    }
}
