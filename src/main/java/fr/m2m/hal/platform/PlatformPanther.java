/*
 * Wraps the first device built from the connection into one platform and forwards acquisition
 * control to an AcquireEngineMediator and its data provider. The constructor builds everything up
 * front: the platform properties, properties and tools for all three firmware categories, a
 * standard settings generator and then the mediator. setFirmwareCategory swaps only the generator,
 * and for recordings start writes that generator's acquisition information before the mediator
 * starts. close stops a running acquisition, disconnects and releases the mutex handle it was
 * given.
 */
package fr.m2m.hal.platform;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.deli.application.errtrace.AppliException;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.ISettingsGeneratorPanther;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.IFirmwareProperties;
import fr.m2m.hal.fw.properties.IFwProperties;
import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfo;
import fr.m2m.hal.platform.acquireaccess.AcquireEngineMediator;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.multi2000.deviceextend.PantherDevice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The live Panther platform over the connected modules, driven as one device: its properties,
 * firmware properties and tools, its settings generator and its acquisition. A hardware session
 * holds the HAL mutex until the platform is closed.
 */
public class PlatformPanther implements IPlatform, IPlatformAcquisitionEngine {
    /**
     * With halRoot, these locate the ATFM properties file,
     * halRoot/PlatformDesktop/Panther/FwATFMProperties.properties, which is read once in the
     * constructor.
     */
    private static final String HAL_PLATFORM_DIRECTORY = "PlatformDesktop/Panther";
    private static final String FW_ATFM_PROPERTIES_FILE = "FwATFMProperties.properties";
    /**
     * Name of the file in the record folder that start writes the acquisition information to in
     * recording modes.
     */
    public static final String ACQUI_INFO_FILE = "acquiInfo.xml";

    private final IPlatformConnection connection;
    private final EnumMuxUS muxUS;
    private final boolean emulation;
    /**
     * Not final, because close sets it to null after releasing it; a null handle from the start
     * means there is nothing to release.
     */
    private WinNT.HANDLE mutex;
    private final PantherDevice device;
    private final PlatformProperties platformProperties;
    /**
     * Filled in the constructor for all three categories, so both category getters return a
     * non-null value for any category.
     */
    private final Map<EnumFirmwareCategory, IFwProperties> firmwareProperties = new EnumMap<>(EnumFirmwareCategory.class);
    private final Map<EnumFirmwareCategory, IFwTools> firmwareTools = new EnumMap<>(EnumFirmwareCategory.class);
    /**
     * Replaced by setFirmwareCategory; start reads whichever generator is current.
     */
    private ISettingsGeneratorPanther settingsGenerator;
    private final AcquireEngineMediator acquireEngineMediator;
    /**
     * Defaults to tmpRoot/record until setRecordFolder replaces it.
     */
    private File recordFolder;

    public PlatformPanther(IPlatformConnection connection, File halRoot, File tmpRoot, EnumMuxUS muxUS, boolean emulation, boolean fiber, WinNT.HANDLE mutex) {
        this.connection = connection;
        this.muxUS = muxUS;
        this.emulation = emulation;
        this.mutex = mutex;
        this.recordFolder = new File(tmpRoot, "record");
        try {
            // Only the first created device is used, and an empty list makes get throw
            // IndexOutOfBoundsException. An AppliException becomes a HALException that carries its
            // message but not the exception as cause.
            this.device = connection.createDevices().get(0);
        } catch (AppliException e) {
            throw new HALException("Cannot create the Panther device: " + e.getMessage());
        }
        platformProperties = new PlatformProperties(device, false);
        // One instance serves as the TFM properties and also feeds the TFM tools, so both see the
        // same values.
        FwTFMProperties fwTFMProperties = new FwTFMProperties(device);
        FwATFMProperties fwATFMProperties = new FwATFMProperties();
        fwATFMProperties.load(new File(new File(halRoot, HAL_PLATFORM_DIRECTORY), FW_ATFM_PROPERTIES_FILE), null);
        firmwareProperties.put(EnumFirmwareCategory.STANDARD, new FwStandardProperties());
        firmwareProperties.put(EnumFirmwareCategory.TFM, fwTFMProperties);
        firmwareProperties.put(EnumFirmwareCategory.ATFM, fwATFMProperties);
        firmwareTools.put(EnumFirmwareCategory.STANDARD, new FwStandardTools(device));
        firmwareTools.put(EnumFirmwareCategory.TFM, new FwTFMTools(fwTFMProperties, device));
        firmwareTools.put(EnumFirmwareCategory.ATFM, new FwATFMTools(device));
        // The platform starts with the standard generator whatever firmware is loaded, until
        // setFirmwareCategory is called.
        settingsGenerator = new SettingsGeneratorStandard(device, this);
        // Created last, so every other field is set before the mediator receives this.
        acquireEngineMediator = new AcquireEngineMediator(this);
    }

    public PantherDevice getDevice() {
        return device;
    }

    @Override
    public IPlatformConnection getConnection() {
        return connection;
    }

    @Override
    public EnumMuxUS getMuxUS() {
        return muxUS;
    }

    @Override
    public boolean isEmulation() {
        return emulation;
    }

    @Override
    public IPlatformProperties getPlatformProperties() {
        return platformProperties;
    }

    /**
     * The properties of the firmware's standard part, which every firmware has.
     */
    public IFirmwareProperties getFirmwareProperties() {
        // IFirmwareProperties has a single abstract method, so a lambda implements it. The cast
        // holds because the STANDARD entry is always a FwStandardProperties, and each call returns
        // a new lambda that reads the map when it is invoked.
        return () -> (FwStandardProperties) firmwareProperties.get(EnumFirmwareCategory.STANDARD);
    }

    @Override
    public IFwProperties getFirmwareProperties(EnumFirmwareCategory category) {
        return firmwareProperties.get(category);
    }

    @Override
    public IFwTools getFirmwareTools(EnumFirmwareCategory category) {
        return firmwareTools.get(category);
    }

    /**
     * Switches the firmware, and with it the settings generator: the ATFM firmware takes ATFM
     * settings, the others standard settings.
     */
    @Override
    public void setFirmwareCategory(EnumFirmwareCategory category) {
        // Every category other than ATFM, TFM included, gets a standard generator. Each call
        // builds a new generator and drops the current one, while the firmware properties and
        // tools stay as built.
        settingsGenerator = category == EnumFirmwareCategory.ATFM ? new SettingsGeneratorATFM(device, this) : new SettingsGeneratorStandard(device, this);
    }

    @Override
    public ISettingsGeneratorPanther getSettingsGenerator() {
        return settingsGenerator;
    }

    public AcquireEngineMediator getAcquireEngineMediator() {
        return acquireEngineMediator;
    }

    @Override
    public void setRecordFolder(File recordFolder) {
        // Takes effect at the next recording start, the only place where the folder is created and
        // passed to the acquisition engine.
        this.recordFolder = recordFolder;
    }

    /**
     * Starts the acquisition. A recording, paused or not, first writes the acquisition
     * information into the record folder, which its frames are written to.
     */
    @Override
    public void start(EAcquisitionMode mode) {
        // Only the three recording modes write files; the other modes go straight to the mediator.
        if (mode == EAcquisitionMode.RECORDING || mode == EAcquisitionMode.RECORDING_SNAPSHOT || mode == EAcquisitionMode.RECORDING_PAUSED) {
            recordFolder.mkdirs();
            try {
                // The information comes from the generator current at this moment, so a firmware
                // switch must come before start to be recorded.
                PantherAcquiInfo.write(settingsGenerator.getAcquiInfo(), new File(recordFolder, ACQUI_INFO_FILE));
            } catch (IOException e) {
                // A failed write aborts start before the engine or the mediator is touched.
                throw new UncheckedIOException(e);
            }
            // The engine singleton gets the folder before the mediator starts.
            AcquisitionEngine.getInstance().setRecordFolder(recordFolder);
        }
        acquireEngineMediator.start(mode);
    }

    @Override
    public void stop() {
        acquireEngineMediator.stop();
    }

    @Override
    public void pause() {
        acquireEngineMediator.pause();
    }

    @Override
    public void resume() {
        acquireEngineMediator.reprise();
    }

    @Override
    public boolean isStarted() {
        return acquireEngineMediator.isStarted();
    }

    @Override
    public EAcquisitionMode getCurrentMode() {
        return acquireEngineMediator.getModeCourCapture();
    }

    /**
     * Numbers the next frame 0.
     */
    @Override
    public void resetFrameCount() {
        AcquisitionEngine.getInstance().resetTriggerCount();
    }

    @Override
    public IPlatformAcquisitionEngine getAcquisitionEngine() {
        return this;
    }

    @Override
    public int getLosslessFrameAvailableCount() {
        // This and the lock, frame and extractor calls below all go to the mediator's current data
        // provider. The visualization frame info and extractor are the same getFrameInfo and
        // getFrameExtractor results as the lossless ones.
        return acquireEngineMediator.getDataProvider().getNbReadableCell();
    }

    @Override
    public boolean lockLosslessFrame() {
        // Returns whether the lock was taken; it pairs with unlockLosslessFrame.
        return acquireEngineMediator.getDataProvider().lockLossLessFrame();
    }

    @Override
    public void unlockLosslessFrame() {
        acquireEngineMediator.getDataProvider().unlockLossLessFrame();
    }

    @Override
    public boolean lockVisualizationFrame() {
        return acquireEngineMediator.getDataProvider().lockVizualisationFrame();
    }

    @Override
    public void unlockVisualizationFrame() {
        acquireEngineMediator.getDataProvider().unlockVizualisationFrame();
    }

    @Override
    public IFrame getLockedFrame() {
        return acquireEngineMediator.getDataProvider().getFrame();
    }

    @Override
    public IFrameInfo getLosslessLockedFrameInfo() {
        return acquireEngineMediator.getDataProvider().getFrameInfo();
    }

    @Override
    public IFrameExtractor getLosslessLockedFrameExtractor() {
        return acquireEngineMediator.getDataProvider().getFrameExtractor();
    }

    @Override
    public IFrameInfo getVisualizationLockedFrameInfo() {
        return acquireEngineMediator.getDataProvider().getFrameInfo();
    }

    @Override
    public IFrameExtractor getVisualizationLockedFrameExtractor() {
        return acquireEngineMediator.getDataProvider().getFrameExtractor();
    }

    @Override
    public void markFrameToWrite(long frameId) {
        acquireEngineMediator.markFrameToWrite(frameId);
    }

    @Override
    public void markFrameToTrash(long frameId) {
        acquireEngineMediator.markFrameToTrash(frameId);
    }

    @Override
    public void close() {
        // A running acquisition is stopped before the modules are disconnected.
        if (isStarted()) {
            stop();
        }
        connection.disconnect();
        // Resetting the handle to null makes a second close skip the release; Win32 ReleaseMutex
        // succeeds only on the thread that owns the mutex.
        if (mutex != null) {
            Kernel32.INSTANCE.ReleaseMutex(mutex);
            mutex = null;
        }
    }
}
