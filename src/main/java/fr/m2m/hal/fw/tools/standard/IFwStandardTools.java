package fr.m2m.hal.fw.tools.standard;

import fr.m2m.hal.fw.tools.IFwTools;

/**
 * Tools of the standard firmware.
 */
public interface IFwStandardTools extends IFwTools {
}
