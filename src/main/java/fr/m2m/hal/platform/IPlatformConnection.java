/*
 * Declares the host side of reaching the acquisition modules: default local and device addresses
 * and the default port, scanning local networks, probing a network for fiber modules, storing
 * fiber links, and connecting by USB, by simulation from module types or by fiber. Once connected,
 * each module is described by its index, and createDevices builds the device objects;
 * PlatformPanther uses the first of them.
 */
package fr.m2m.hal.platform;

import fr.deli.application.errtrace.AppliException;
import fr.multi2000.deviceextend.PantherDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Finds and connects the acquisition modules (USB, fiber or simulation) and describes them.
 */
public interface IPlatformConnection {
    InetAddress getDefaultLocalAddress();

    InetAddress getDefaultDeviceAddress();

    int getDefaultDevicePort();

    List<Network> scanNetworks() throws IOException;

    /**
     * Probes every address of the network; the result groups the connections by master serial
     * number.
     */
    Map<Integer, List<FiberConnection>> detectFiber(Network network, Supplier<Boolean> cancelChecker, Consumer<String> messageUpdater);

    /**
     * Saving and loading use the same list type, so a loaded list can go straight to connectFiber.
     */
    void saveFiberConnection(List<FiberConnection> fiberConnections) throws IOException;

    List<FiberConnection> loadFiberConnection() throws IOException;

    boolean connectUSB() throws HALPlatformConnectionException;

    boolean connectSimu(int[] moduleTypes) throws HALPlatformConnectionException;

    boolean connectFiber(List<FiberConnection> fiberConnectionList) throws HALPlatformConnectionException;

    void disconnect();

    int getModuleCount();

    String getDeviceName(int moduleIndex);

    String getMacAddress(int moduleIndex);

    String getIpAddress(int moduleIndex);

    int getSerielNumer(int moduleIndex);

    int getDeviceType(int moduleIndex);

    int getDeviceRevision(int moduleIndex);

    int getCPUCardRevision(int moduleIndex);

    int getERCardCount(int moduleIndex);

    int getERCardRevision(int moduleIndex, int cardIndex);

    int getCOMCardRevision(int moduleIndex);

    /**
     * Turns the connected modules into device objects; a failure surfaces as AppliException rather
     * than HALPlatformConnectionException.
     */
    List<PantherDevice> createDevices() throws AppliException;
}
