/*
 * Stand-in for the acquisition engine's coder (fr.m2m.multi2000), which is not here: a coder turns
 * the counts read on its input into a position, count x coeff + offset.
 */
package fr.m2m.multi2000.sequencer;

/**
 * A coder of the acquisition.
 */
public class Coder {
    private int input;
    private double coeff = 1;
    private double offset;
    private double currentValue;

    /**
     * Sets the current position back to zero.
     */
    public void RAZ() {
        currentValue = 0;
    }

    public void setInput(int input) {
        this.input = input;
    }

    public double getCoeff() {
        return coeff;
    }

    public void setCoeff(double coeff) {
        this.coeff = coeff;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * The position for a count.
     */
    public double getValue(double count) {
        return count * coeff + offset;
    }
}
