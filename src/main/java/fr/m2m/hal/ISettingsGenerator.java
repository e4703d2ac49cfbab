/*
 * Applies settings in full or in part, reads them back, evaluates them into acquisition
 * information, and exports them to a folder.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import java.io.File;
import java.util.List;

/**
 * Turns the host's settings into the device's.
 */
public interface ISettingsGenerator {
    void configure(IFullSettingsData data);

    void configurePartial(IPartialSettingsGeneratorData data);

    /**
     * Overload that applies several partial updates in one call.
     */
    void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList);

    IFullSettingsData getCurrentSettings();

    IAcquisitionInformation getAcquisitionInformation(IFullSettingsData data);

    IAcquisitionInformation getAcquisitionInformation();

    void exportSettings(File dstRootFolder);
}
