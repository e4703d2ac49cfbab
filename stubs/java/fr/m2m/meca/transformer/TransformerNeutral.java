/*
 * Stand-in for the mechanics library's neutral transformer (fr.m2m.meca), which is not here.
 */
package fr.m2m.meca.transformer;

/**
 * Gives each coder value as the position along the axis of the same rank.
 */
public class TransformerNeutral extends TransformerDelegate {
}
