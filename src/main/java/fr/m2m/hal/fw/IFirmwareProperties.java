package fr.m2m.hal.fw;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;

/**
 * The properties of the platform's firmware.
 */
public interface IFirmwareProperties {
    /**
     * A single abstract method, so PlatformPanther supplies it as a lambda.
     */
    IGekkoGenericFwStandardProperties asFwStandardProperties();
}
