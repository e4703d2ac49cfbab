package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IFwProperties;
import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformConnection;
import fr.m2m.hal.platform.IPlatformProperties;

import java.io.File;

/**
 * A live acquisition platform, as the host application drives it: its modules and properties, its
 * settings, and its acquisition, whose frames are read under locks.
 */
public interface IPlatform {
    IPlatformConnection getConnection();

    EnumMuxUS getMuxUS();

    boolean isEmulation();

    IPlatformProperties getPlatformProperties();

    IFwProperties getFirmwareProperties(EnumFirmwareCategory category);

    IFwTools getFirmwareTools(EnumFirmwareCategory category);

    void setFirmwareCategory(EnumFirmwareCategory category);

    ISettingsGenerator getSettingsGenerator();

    /**
     * The folder a recording writes into.
     */
    void setRecordFolder(File recordFolder);

    void start(EAcquisitionMode mode);

    void stop();

    void pause();

    void resume();

    boolean isStarted();

    EAcquisitionMode getCurrentMode();

    /**
     * Frame ids of IFrame.getFrameId count from the latest call to this.
     */
    void resetFrameCount();

    IPlatformAcquisitionEngine getAcquisitionEngine();

    /**
     * The frame held by the current lock.
     */
    IFrame getLockedFrame();

    /**
     * Reads the frame held by the engine's lossless lock.
     */
    IFrameInfo getLosslessLockedFrameInfo();

    IFrameExtractor getLosslessLockedFrameExtractor();

    /**
     * Reads the frame held by the engine's visualisation lock.
     */
    IFrameInfo getVisualizationLockedFrameInfo();

    IFrameExtractor getVisualizationLockedFrameExtractor();

    /**
     * Has a recording write a frame it holds, by its frame id.
     */
    void markFrameToWrite(long frameId);

    /**
     * Has a recording drop a frame it holds, by its frame id.
     */
    void markFrameToTrash(long frameId);

    /**
     * Stops the acquisition, releases the connection, and the hardware mutex when this platform
     * holds it.
     */
    void close();
}
