/*
 * Stand-in for the mechanics library's transformer (fr.m2m.meca), which is not here: it keeps the
 * axes it may give positions along and those it gives.
 */
package fr.m2m.meca.transformer;

/**
 * Turns coder values into positions along named axes.
 */
public abstract class TransformerDelegate {
    private String[] axisNames = new String[0];
    private boolean[] usedAxis;

    public void setDestPossibleAxisNames(String[] names) {
        axisNames = names.clone();
    }

    public void setDestUsedAxis(boolean[] used) {
        usedAxis = used == null ? null : used.clone();
    }
}
