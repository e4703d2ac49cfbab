/*
 * Stand-in for the mechanics library's XY to XY transformer (fr.m2m.meca), which is not here.
 */
package fr.m2m.meca.transformer;

/**
 * Gives the X and Y positions of two coder values.
 */
public class TransformerXY_XY extends TransformerDelegate {
}
