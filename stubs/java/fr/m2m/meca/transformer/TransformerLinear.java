/*
 * Stand-in for the mechanics library's linear transformer (fr.m2m.meca), which is not here.
 */
package fr.m2m.meca.transformer;

/**
 * Gives a position proportional to a coder value.
 */
public class TransformerLinear extends TransformerDelegate {
}
