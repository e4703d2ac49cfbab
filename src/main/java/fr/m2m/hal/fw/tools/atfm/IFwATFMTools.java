package fr.m2m.hal.fw.tools.atfm;

import fr.m2m.hal.fw.tools.IFwTools;

/**
 * Tools of the ATFM firmware.
 */
public interface IFwATFMTools extends IFwTools {
}
