/*
 * Stand-in for the acquisition engine's hardware descriptor (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

/**
 * A device the acquisition engine drives.
 */
public interface HardDescriptor {
}
