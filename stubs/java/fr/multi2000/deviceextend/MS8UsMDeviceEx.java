/*
 * Stand-in for the device library's base ultrasonic device (fr.multi2000), which is not here.
 */
package fr.multi2000.deviceextend;

/**
 * An ultrasonic acquisition device.
 */
public abstract class MS8UsMDeviceEx {
}
