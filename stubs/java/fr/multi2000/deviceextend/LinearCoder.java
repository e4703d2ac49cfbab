/*
 * Stand-in for the device library's linear coder (fr.multi2000), which is not here: the device's
 * time coder, whose offset is the time origin.
 */
package fr.multi2000.deviceextend;

import fr.m2m.multi2000.sequencer.Coder;

/**
 * A coder whose position grows linearly with its count.
 */
public class LinearCoder extends Coder {
}
