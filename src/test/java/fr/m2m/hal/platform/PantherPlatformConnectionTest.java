/*
 * Tests PantherPlatformConnection: saving and loading fiber connections in a folder, scanning a
 * network for fiber modules, simulated modules, and the devices built from them. Detection is
 * steered by the panther.fiber.modules system property and a cancel supplier, and it reports
 * progress through a message callback whose calls the tests count. Simulated modules come from
 * connectSimu, and createDevices turns the current set into devices.
 */
package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.TestHal;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceextend.PantherMuxDevice;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PantherPlatformConnectionTest {
    @TempDir
    Path tmp;

    /**
     * Turns dotted text into an InetAddress through InetAddressDecoder.
     */
    private static InetAddress address(String address) {
        return InetAddressDecoder.decode(address);
    }

    @Test
    void savedFiberConnectionsLoadBack() throws Exception {
        PantherPlatformConnection connection = new PantherPlatformConnection(tmp.toFile());
        // A folder with no saved file loads as an empty list.
        assertEquals(List.of(), connection.loadFiberConnection());
        List<FiberConnection> connections = List.of(new FiberConnection(address("127.0.0.1"), address("127.0.0.2"), 15560),
                new FiberConnection(address("127.0.0.1"), address("127.0.0.3"), 15561));
        connection.saveFiberConnection(connections);
        // The round trip keeps the order, the addresses and the ports.
        assertEquals(connections, connection.loadFiberConnection());
    }

    @Test
    void detectFiberProbesEveryOtherAddressOfTheNetworkAndGroupsByMaster() {
        PantherPlatformConnection connection = new PantherPlatformConnection(TestHal.halRoot());
        List<String> messages = new ArrayList<>();
        System.setProperty("panther.fiber.modules", "127.0.0.5");
        try {
            Map<Integer, List<FiberConnection>> found = connection.detectFiber(new Network("lo", address("127.0.0.1")), () -> false, messages::add);
            assertEquals(Map.of(4100, List.of(new FiberConnection(address("127.0.0.1"), address("127.0.0.5"), 15560))), found);
        } finally {
            System.clearProperty("panther.fiber.modules");
        }
        assertEquals(253, messages.size());
        assertEquals("checking address 127.0.0.2 ...", messages.get(0));
        assertEquals("checking address 127.0.0.254 ...", messages.get(252));
    }

    @Test
    void detectFiberStopsWhenCancelled() {
        PantherPlatformConnection connection = new PantherPlatformConnection(TestHal.halRoot());
        List<String> messages = new ArrayList<>();
        // Detection stops as soon as three messages have been sent; no fourth address is probed.
        connection.detectFiber(new Network("lo", address("127.0.0.1")), () -> messages.size() == 3, messages::add);
        assertEquals(3, messages.size());
    }

    @Test
    void simulatedModulesDescribeThemselves() {
        PantherPlatformConnection connection = new PantherPlatformConnection(TestHal.halRoot());
        // Each int is a device type, and module i reports type i + 1.
        assertTrue(connection.connectSimu(new int[] { 1, 2, 3, 4, 5 }));
        assertEquals(5, connection.getModuleCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, connection.getDeviceType(i));
        }
        assertEquals("PANTHER_SIMU", connection.getDeviceName(1));
        // Module 1 reports serial 2, and its MAC address ends in 02.
        assertEquals(2, connection.getSerielNumer(1));
        assertEquals("00:50:c2:4e:00:02", connection.getMacAddress(1));
        assertEquals("0.0.0.0", connection.getIpAddress(1));
        // For module 1, the second argument 1 answers 1 while 2 throws
        // UnsupportedOperationException.
        assertEquals(1, connection.getERCardRevision(1, 1));
        assertThrows(UnsupportedOperationException.class, () -> connection.getERCardRevision(1, 2));
        connection.disconnect();
        assertEquals(0, connection.getModuleCount());
    }

    @Test
    void devicesAreCreatedFromTheMuxFileOfTheirType() throws Exception {
        PantherPlatformConnection connection = new PantherPlatformConnection(TestHal.halRoot());
        // A single type-2 module gives a plain PantherDevice whose mux allows 200.
        connection.connectSimu(new int[] { 2 });
        PantherDevice device = connection.createDevices().get(0);
        assertEquals(PantherDevice.class, device.getClass());
        assertEquals(200, device.getMux().getTensionMax());
        // Calling connectSimu again replaces the modules; the two type-5 modules become one
        // PantherMuxDevice, with a maximum tension of 150 and an IIR cut-off maximum of 20.
        connection.connectSimu(new int[] { 5, 5 });
        List<PantherDevice> devices = connection.createDevices();
        assertEquals(1, devices.size());
        assertEquals(PantherMuxDevice.class, devices.get(0).getClass());
        assertEquals(150, devices.get(0).getMux().getTensionMax());
        assertEquals(20, devices.get(0).getMux().getFiltreIIRPanther().getFreqCoupureMax());
    }
}
