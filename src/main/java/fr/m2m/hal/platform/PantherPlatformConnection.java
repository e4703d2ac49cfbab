/*
 * Connects to Panther acquisition modules over USB, optical fiber or a simulated set, and exposes
 * each connected module's EPROM data by module index. The constructor loads the native libraries
 * and obtains the EPROM and USB driver wrappers that every method shares. Each connect method
 * first calls disconnect and then asks the driver for a module count: positive means modules were
 * found, zero means none, and a negative value is a negated error code. On success it fills the
 * eproms field, through readEproms or, for simulation, by hand. The per-module getters and
 * createDevices read that field, so they need a successful connect first. Fiber endpoints found by
 * detectFiber can be saved to a properties file under the HAL root and loaded back.
 */
package fr.m2m.hal.platform;

import com.sun.jna.Pointer;

import fr.cea.impact.core.utils.collection.CollectionUtil;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.deli.application.errtrace.AppliException;
import fr.deli.application.main.ApplicationServeur;
import fr.deli.xml.dtd2java.XmlClassLoader;
import fr.deli.xml.dtd2java.XmlReader;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.multi2000.eprom.EpromNative;
import fr.m2m.multi2000.eprom.EpromSelector;
import fr.multi2000.chassisextend.ChassisServerEx;
import fr.multi2000.deviceextend.Eprom;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceextend.PantherMuxDevice;
import fr.multi2000.multiplexeur.Multiplexeur;
import fr.multi2000.panther.PantherEprom;
import fr.multi2000.panther.PanthersManager;
import fr.multi2000.panther.drvusb.JDrvUsbPanther;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class PantherPlatformConnection implements IPlatformConnection
{
    private static final String HAL_DIR_TMP = "tmp";

    private static final String HAL_PLATFORM_DIRECTORY = "PlatformDesktop/Panther";

    private static final String PANTHER_CONNECTION_FILE = "pantherConnection.properties";

    /**
     * halRoot holds the tmp folder where fiber connections are saved. platformRoot is the folder
     * that createDevices resolves mux XML and firmware file names against.
     */
    private final File halRoot, platformRoot;

    private final EpromNative dll;

    private final JDrvUsbPanther drv;

    /**
     * Null while disconnected, and set only by a successful connect. With it null, getModuleCount
     * returns 0 and the indexed getters throw NullPointerException.
     */
    private PantherEprom[] eproms = null;

    public PantherPlatformConnection(File halRoot)
    {
        this.halRoot = halRoot;
        this.platformRoot = new File(halRoot, HAL_PLATFORM_DIRECTORY);

        ApplicationServeur.setArgs(new String[] { "signalHR" });
        // Points the install directory property at the same Panther platform folder that
        // createDevices reads its files from.
        System.setProperty("fr.deli.application.install.dir", platformRoot.getPath());

        // Native libraries are loaded here, so the wrappers are told not to load them again
        System.loadLibrary("JDll_x64");
        System.loadLibrary("EpromDll_x64");
        System.loadLibrary("DriverUsbCypress_x64");
        System.loadLibrary("panther_x64");
        System.loadLibrary("DriverF1Usb_x64");
        System.loadLibrary("sf1_filter_calc_x64");
        // These properties are set before EpromNative.getDll and JDrvUsbPanther.getInstance are
        // called below, so the wrappers see them when first reached.
        System.setProperty("fr.deli.jdll.library.no_load", "true");
        System.setProperty("fr.m2m.multi2000.eprom.library.no_load", "true");
        System.setProperty("fr.multi2000.panther.drvusb.library.no_load", "true");
        System.setProperty("fr.m2m.filtresiir.library.no_load", "true");

        this.dll = EpromNative.getDll();
        this.drv = JDrvUsbPanther.getInstance();
    }

    @Override
    public InetAddress getDefaultLocalAddress()
    {
        return InetAddressDecoder.decode("192.168.0.160");
    }

    @Override
    public InetAddress getDefaultDeviceAddress()
    {
        return InetAddressDecoder.decode("192.168.0.0");
    }

    @Override
    public int getDefaultDevicePort()
    {
        // This is the same port that detectFiber probes and records for every module it finds.
        return 15560;
    }

    @Override
    public List<Network> scanNetworks() throws IOException
    {
        // Resolves the local host name to all of its addresses and keeps only the IPv4 ones that
        // map to a network interface, labelled with that interface's display name. The list is
        // empty when none qualify.
        String hostName = InetAddress.getLocalHost().getHostName();
        InetAddress[] addresses = InetAddress.getAllByName(hostName);
        List<Network> networkList = new ArrayList<>();
        for (InetAddress address : addresses)
            if (address instanceof Inet4Address)
            {
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
                if (networkInterface != null)
                    networkList.add(new Network(networkInterface.getDisplayName(), address));
            }
        return networkList;
    }

    @Override
    public Map<Integer, List<FiberConnection>> detectFiber(Network network, Supplier<Boolean> cancelChecker, Consumer<String> messageUpdater)
    {
        // Maps a master serial number to the fiber endpoints of that master and its slaves. It
        // stays empty if nothing answers or the scan is cancelled before any hit.
        Map<Integer, List<FiberConnection>> connectionMap = new HashMap<>();
        byte[] adrN = network.getAddress().getAddress();
        // Only 4-byte addresses can be scanned; any other length ends in HALException.
        if (adrN.length == 4)
        {
            int adr1 = adrN[0] & 0xFF;
            int adr2 = adrN[1] & 0xFF;
            int adr3 = adrN[2] & 0xFF;
            int adr4 = adrN[3] & 0xFF;

            int moduleCount = 0;
            for (int i = 1; i < 255 && !cancelChecker.get(); i++)
            {
                String[] pantherAdress = new String[1];
                int[] pantherPort = new int[1];
                int[] localIP = new int[1];
                // Skips the local host's own last byte.
                if(i != adr4){
                    pantherAdress[0] = "" + adr1 + "." + adr2 + "." + adr3 + "." + i;
                    pantherPort[0] = 15560;
                    for (int idxIP = 0; idxIP < 4; idxIP++)
                    {
                        int value = adrN[idxIP] & 0xFF;
                        localIP[0] |= (value << (8 * (3 - idxIP)));
                    }

                    messageUpdater.accept("checking address " + pantherAdress[0] + " ...");
                    // Returns the number of modules reached at that address, 0 for none, or a
                    // negated error code.
                    moduleCount = drv.detectFibre(localIP, pantherAdress, pantherPort);
                    if (moduleCount > 0)
                    {
                        try
                        {
                            // Reads into a local array, so a scan leaves the eproms field and the
                            // connected state untouched.
                            PantherEprom[] eproms = readEproms(moduleCount, true);
                            for (PantherEprom eprom : eproms)
                            {
                                // slave modules (mode 2) are grouped under their master's serial number
                                int masterSerial = eprom.getMasterSlaveMode() == 2 ? eprom.getAssociatedSerial() : eprom.getSerialNumber();
                                InetAddress localAddress = network.getAddress();
                                // The device address recorded comes from the module's EPROM, not
                                // from the probed address.
                                InetAddress deviceAddress = InetAddressDecoder.decode(formatIpAddress(eprom.getIPAddress()));
                                int port = 15560;
                                FiberConnection connection = new FiberConnection(localAddress, deviceAddress, port);
                                connectionMap.computeIfAbsent(masterSerial, (key) -> new ArrayList<>()).add(connection);
                            }
                        }
                        catch (AppliException e)
                        {
                            // Disconnects before throwing so no driver session stays open; EPROM
                            // read failures are reported with code 1000.
                            drv.disconnect();
                            throw new HALPlatformConnectionException(1000, e);
                        }
                    }
                    else if (moduleCount < 0)
                    {
                        drv.disconnect();
                        // A negative count is negated into a positive error code, so -3 becomes 3.
                        throw new HALPlatformConnectionException(-moduleCount);
                    }
                    // Each probe that does not throw ends with a disconnect before the next
                    // address is tried.
                    drv.disconnect();
                }
                
            }
        }
        else
            throw new HALException("ip6 address not supported");
        return connectionMap;
    }

    @Override
    public void saveFiberConnection(List<FiberConnection> fiberConnections) throws IOException
    {
        // Writes into tmp under the HAL root, creating the folder if needed; this is the same file
        // that loadFiberConnection reads.
        File dirTmp = new File(halRoot.getAbsolutePath(), HAL_DIR_TMP);
        if (!dirTmp.exists())
            dirTmp.mkdirs();
        File fileConnection = new File(dirTmp, PANTHER_CONNECTION_FILE);
        
        PantherConnectionProperties connectionProperties = new PantherConnectionProperties();
        connectionProperties.setModuleCount(fiberConnections.size());
        // Entries are stored by list index, so loadFiberConnection returns them in the same order.
        for (int moduleIndex : CollectionUtil.rangeOver(fiberConnections))
        {
            FiberConnection fiberConnection = fiberConnections.get(moduleIndex);
            connectionProperties.setLocalIp(moduleIndex, fiberConnection.getLocalAddress().getHostAddress());
            connectionProperties.setModuleIp(moduleIndex, fiberConnection.getModuleAddress().getHostAddress());
            connectionProperties.setModuleUdpPort(moduleIndex, fiberConnection.getPort());
        }
        connectionProperties.save(fileConnection);
    }

    @Override
    public List<FiberConnection> loadFiberConnection() throws IOException
    {
        File dirTmp = new File(halRoot.getAbsolutePath(), HAL_DIR_TMP);
        File fileConnection = new File(dirTmp, PANTHER_CONNECTION_FILE);
        // A missing file yields an empty immutable list rather than an error.
        if (fileConnection.exists())
        {
            PantherConnectionProperties connectionProperties = new PantherConnectionProperties();
            connectionProperties.load(fileConnection);
            List<FiberConnection> fiberconnections = new ArrayList<>();
            // Rebuilds one connection for each stored index from 0 to getModuleCount() - 1.
            for (int moduleIndex : MathUtil.count(connectionProperties.getModuleCount()))
            {
                InetAddress localAddress = InetAddressDecoder.decode(connectionProperties.getLocalIp(moduleIndex));
                InetAddress deviceAddress = InetAddressDecoder.decode(connectionProperties.getModuleIp(moduleIndex));
                int port = connectionProperties.getModuleUdpPort(moduleIndex);
                fiberconnections.add(new FiberConnection(localAddress, deviceAddress, port));
            }
            return fiberconnections;
        }
        else
            return Collections.emptyList();
    }

    @Override
    public boolean connectUSB() throws HALPlatformConnectionException
    {
        // Ends any previous session, so the new detect does not run on top of an open one.
        disconnect();
        // Returns the count of USB modules found, 0 for none, or a negated error code, which is
        // handled at the end of the method.
        int moduleCount = drv.detect(0, 0);

        if (moduleCount > 0)
        {
            try
            {
                eproms = readEproms(moduleCount, false);

                boolean reload = false;
                // A module whose device type reads negative has its COM firmware reset and causes
                // every EPROM to be read again afterwards. Evo modules are also reset but do not
                // force that second read.
                for (int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++)
                    if (eproms[moduleIndex].getTypeAppareil() < 0)
                    {
                        Pointer handleModule = drv.getHandle(moduleIndex);
                        drv.resetComFW(handleModule);
                        reload = true;
                    }
                    else if (eproms[moduleIndex].isPantherEvo())
                    {
                        Pointer handleModule = drv.getHandle(moduleIndex);
                        drv.resetComFW(handleModule);
                    }
                if (reload)
                    eproms = readEproms(moduleCount, false);
                return true;
            }
            catch (AppliException e)
            {
                // Clears both the driver session and the field, so the getters and disconnect see
                // a disconnected state.
                drv.disconnect();
                eproms = null;
                throw new HALPlatformConnectionException(1000, e);
            }
        }
        else if (moduleCount == 0)
            return false;
        else
            throw new HALPlatformConnectionException(-moduleCount);
    }

    @Override
    public boolean connectSimu(int[] moduleTypes) throws HALPlatformConnectionException
    {
        disconnect();
        // The driver is asked for a simulated session sized by moduleTypes.length. The count it
        // returns bounds the loop, and the loop indexes moduleTypes with it.
        int moduleCount = drv.detect(1, moduleTypes.length);
        if (moduleCount > 0)
        {
            eproms = new PantherEprom[moduleCount];
            for (int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++)
            {
                // Simulated EPROMs are built in memory, and each gets serial number index + 1.
                eproms[moduleIndex] = new PantherEprom(0);
                eproms[moduleIndex].setIndexSimulation(moduleIndex);
                eproms[moduleIndex].setSerialNumber(moduleIndex + 1);
                // Type codes 1 to 5 map to a device type and channel count that getDeviceType maps
                // back; code 4, for example, becomes type 20 with 32 channels. Any other code
                // throws.
                switch (moduleTypes[moduleIndex])
                {
                    case 1:
                        eproms[moduleIndex].setTypeAppareil(19);
                        eproms[moduleIndex].setNbVoies(64);
                        break;
                    case 2:
                        eproms[moduleIndex].setTypeAppareil(19);
                        eproms[moduleIndex].setNbVoies(128);
                        break;
                    case 3:
                        eproms[moduleIndex].setTypeAppareil(20);
                        eproms[moduleIndex].setNbVoies(16);
                        break;
                    case 4:
                        eproms[moduleIndex].setTypeAppareil(20);
                        eproms[moduleIndex].setNbVoies(32);
                        break;
                    case 5:
                        eproms[moduleIndex].setTypeAppareil(21);
                        eproms[moduleIndex].setNbVoies(64);
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
                // 0: single module, 1: master, 2: slave
                if (moduleCount == 1)
                    eproms[moduleIndex].setMasterSlaveMode(0);
                else if (moduleIndex == 0)
                    eproms[moduleIndex].setMasterSlaveMode(1);
                else
                    eproms[moduleIndex].setMasterSlaveMode(2);
            }
            return true;
        }
        else if (moduleCount == 0)
            return false;
        else
            throw new HALPlatformConnectionException(-moduleCount);
    }

    @Override
    public boolean connectFiber(List<FiberConnection> fiberConnectionList) throws HALPlatformConnectionException
    {
        disconnect();
        // The three arrays are parallel: entry i holds the module address, the port and the packed
        // local IPv4 address of connection i.
        String[] pantherAdress = new String[fiberConnectionList.size()];
        int[] pantherPort = new int[fiberConnectionList.size()];
        int[] localIP = new int[fiberConnectionList.size()];

        for (int i = 0; i < fiberConnectionList.size(); i++)
        {
            pantherAdress[i] = fiberConnectionList.get(i).getModuleAddress().getHostAddress();
            pantherPort[i] = fiberConnectionList.get(i).getPort();

            String localAdressIP = fiberConnectionList.get(i).getLocalAddress().getHostAddress();
            int posDeb = 0;
            int posFin = localAdressIP.indexOf(".");
            for (int idxIP = 0; idxIP < 4; idxIP++)
            {
                String val;
                if (posFin > 0)
                    val = localAdressIP.substring(posDeb, posFin);
                else
                    val = localAdressIP.substring(posDeb);
                posDeb = posFin + 1;
                posFin = localAdressIP.indexOf(".", posDeb);

                int value = Integer.parseInt(val) & 0xFF;
                localIP[i] |= (value << (8 * (3 - idxIP)));
            }
        }

        // All listed endpoints are opened in one driver call, and the returned count follows the
        // same positive, zero and negative rules as the USB path.
        int moduleCount = drv.detectFibre(localIP, pantherAdress, pantherPort);
        if (moduleCount > 0)
        {
            try
            {
                // Unlike detectFiber, this keeps the result in the field, making these modules the
                // connected set.
                eproms = readEproms(moduleCount, true);
                return true;
            }
            catch (AppliException e)
            {
                drv.disconnect();
                eproms = null;
                throw new HALPlatformConnectionException(1000, e);
            }
        }
        else if (moduleCount == 0)
            return false;
        else
            throw new HALPlatformConnectionException(-moduleCount);
    }

    @Override
    public void disconnect()
    {
        // The driver is disconnected only after a successful connect. After a zero count or a
        // failure, eproms is already null and the driver is not called.
        if (eproms != null)
        {
            drv.disconnect();
            eproms = null;
        }
    }

    @Override
    public int getModuleCount()
    {
        return eproms != null ? eproms.length : 0;
    }

    @Override
    public String getDeviceName(int moduleIndex)
    {
        return eproms[moduleIndex].getDeviceName();
    }

    @Override
    public String getMacAddress(int moduleIndex)
    {
        return formatMacAddress(eproms[moduleIndex].getMacAddress());
    }

    @Override
    public String getIpAddress(int moduleIndex)
    {
        return formatIpAddress(eproms[moduleIndex].getIPAddress());
    }

    @Override
    public int getSerielNumer(int moduleIndex)
    {
        return eproms[moduleIndex].getSerialNumber();
    }

    @Override
    public int getDeviceType(int moduleIndex)
    {
        // Reverses the connectSimu mapping: type 19 with 64 or 128 channels gives 1 or 2, type 20
        // with 16 or 32 gives 3 or 4, and type 21 gives 5 whatever its channel count. Other
        // combinations throw.
        switch (eproms[moduleIndex].getTypeAppareil())
        {
            case 19:
                switch (eproms[moduleIndex].getNbVoies())
                {
                    case 64:
                        return 1;
                    case 128:
                        return 2;
                    default:
                        throw new UnsupportedOperationException();
                }
            case 20:
                switch (eproms[moduleIndex].getNbVoies())
                {
                    case 16:
                        return 3;
                    case 32:
                        return 4;
                    default:
                        throw new UnsupportedOperationException();
                }
            case 21:
                return 5;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getDeviceRevision(int moduleIndex)
    {
        return eproms[moduleIndex].getDeviceRevision();
    }

    @Override
    public int getCPUCardRevision(int moduleIndex)
    {
        return eproms[moduleIndex].getCarteCPURevision();
    }

    @Override
    public int getERCardCount(int moduleIndex)
    {
        return eproms[moduleIndex].getNbCardER();
    }

    @Override
    public int getERCardRevision(int moduleIndex, int cardIndex)
    {
        // Only card indexes 0 and 1 map to a card; any other index throws.
        switch (cardIndex)
        {
            case 0:
                return eproms[moduleIndex].getEr1Card().revision;
            case 1:
                return eproms[moduleIndex].getEr2Card().revision;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getCOMCardRevision(int moduleIndex)
    {
        return eproms[moduleIndex].getComCard().revision;
    }

    @Override
    public List<PantherDevice> createDevices() throws AppliException
    {
        // The first pass fills one init struct per module with its EPROM, type and channel count.
        // It also picks the mux XML name by type and the CPU and ER firmware file names by the Evo
        // flag.
        ChassisServerEx.StructInitApp[] initApps = new ChassisServerEx.StructInitApp[eproms.length];
        for (int moduleIndex = 0; moduleIndex < eproms.length; moduleIndex++)
        {
            initApps[moduleIndex] = new ChassisServerEx.StructInitApp();
            initApps[moduleIndex].eprom = eproms[moduleIndex];
            initApps[moduleIndex].typeApp = eproms[moduleIndex].getTypeAppareil();
            initApps[moduleIndex].nbVoies = eproms[moduleIndex].getNbVoies();
            switch (initApps[moduleIndex].typeApp)
            {
                case 19:
                    initApps[moduleIndex].muxFileAuto = "panther.xml";
                    break;
                case 20:
                    initApps[moduleIndex].muxFileAuto = "panther_mux.xml";
                    break;
                case 21:
                    initApps[moduleIndex].muxFileAuto = "panther_mux_64x128.xml";
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
            if (eproms[moduleIndex].isPantherEvo())
            {
                initApps[moduleIndex].hexFileCPU = "URS_COM_156MHz.bin";
                initApps[moduleIndex].hexFileER = "URS_ER64_156MHz.bin";
            }
            else
            {
                initApps[moduleIndex].hexFileCPU = "URS_COM_125MHz.bin";
                initApps[moduleIndex].hexFileER = "URS_ER64_125MHz.bin";
            }
        }
        // Devices are built from the array the manager returns, so their number and order follow
        // that array, not eproms.
        initApps = PanthersManager.getInstance().validConfiguration(initApps);

        List<PantherDevice> devices = new ArrayList<>(initApps.length);
        for (ChassisServerEx.StructInitApp initApp : initApps)
        {
            File muxFile = new File(platformRoot, initApp.muxFileAuto);
            File hexComFile = new File(platformRoot, initApp.hexFileCPU);
            File hexERFile = new File(platformRoot, initApp.hexFileER);

            // Uses a fresh loader and reader for each device. The XML must describe a
            // Multiplexeur, or the cast throws ClassCastException.
            XmlClassLoader classLoader = new XmlClassLoader();
            XmlReader xml = new XmlReader(classLoader);

            Multiplexeur mux = (Multiplexeur) xml.read(muxFile);
            PantherDevice device;
            // Type 19 gets a plain PantherDevice, while types 20 and 21 get the mux subclass.
            switch (initApp.typeApp)
            {
                case 19:
                    device = new PantherDevice(mux, PantherDevice.ESoftwarePlatform.Capture);
                    break;
                case 20:
                case 21:
                    device = new PantherMuxDevice(mux, PantherDevice.ESoftwarePlatform.Capture);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
            device.setHexFileCPU(hexComFile.getPath());
            device.setHexFileER(hexERFile.getPath());
            device.setEprom(initApp.eprom);
            device.setSerialNumber(initApp.eprom.getSerialNumber());
            devices.add(device);
        }
        return devices;
    }

    private PantherEprom[] readEproms(int moduleCount, boolean fiber) throws AppliException
    {
        // Hardware detection runs before the handles are filled. There is one handle slot per
        // module counted by the driver, and each handle is passed to EpromSelector with its index
        // and the fiber flag.
        long[] handles = new long[moduleCount];
        dll.detectHardware();
        dll.fillEpromPtr(handles);

        PantherEprom[] eproms = new PantherEprom[moduleCount];
        for (int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++)
        {
            Eprom eprom = EpromSelector.createEprom(dll, handles[moduleIndex], fiber, moduleIndex);
            // Any EPROM that is not a PantherEprom aborts the whole read.
            if (eprom instanceof PantherEprom)
                eproms[moduleIndex] = (PantherEprom) eprom;
            else
                throw new UnsupportedOperationException();
        }
        return eproms;
    }

    /**
     * %02x prints each value in lowercase hex padded to two digits, e.g. 10 becomes "0a". The
     * address array must hold at least six entries.
     */
    private String formatMacAddress(int[] address)
    {
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", //
                address[0], address[1], address[2], address[3], address[4], address[5]);
    }

    /**
     * Joins the first four entries as decimals, so {10, 1, 2, 3} gives 10.1.2.3. An array with
     * fewer than four entries throws.
     */
    private String formatIpAddress(int[] address)
    {
        return String.format("%d.%d.%d.%d", //
                address[0], address[1], address[2], address[3]);
    }
}
