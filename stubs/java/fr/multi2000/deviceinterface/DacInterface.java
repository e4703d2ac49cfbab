/*
 * Stand-in for the device interface library's analogue DAC (fr.multi2000), which is not here: it
 * keeps which salvoes have their DAC on.
 */
package fr.multi2000.deviceinterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The analogue time corrected gain of a device.
 */
public class DacInterface {
    private final Map<Integer, Boolean> enabled = new HashMap<>();

    public void setEnable(int salvo, boolean enable) {
        enabled.put(salvo, enable);
    }
}
