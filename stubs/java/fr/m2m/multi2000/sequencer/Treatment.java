/*
 * Stand-in for the acquisition engine's treatments (fr.m2m.multi2000), which are not here: what
 * the sequencer applies to each acquired frame. The engine stand-in puts in its frames the pieces
 * that its treatments call for.
 */
package fr.m2m.multi2000.sequencer;

/**
 * A processing step the sequencer applies to each frame.
 */
public interface Treatment {
}
