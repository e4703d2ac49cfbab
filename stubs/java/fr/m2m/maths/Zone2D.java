/*
 * Stand-in for the maths library's 2D zone (fr.m2m.maths), which is not here.
 */
package fr.m2m.maths;

/**
 * A rectangle sampled on a grid: X and Y bounds and steps.
 */
public class Zone2D {
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double stepX = 1;
    private double stepY = 1;

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public void setStepX(double stepX) {
        this.stepX = stepX;
    }

    public void setStepY(double stepY) {
        this.stepY = stepY;
    }

    /**
     * The count of grid points along X, bounds included.
     */
    public int getCountX() {
        return (int) Math.round((maxX - minX) / stepX) + 1;
    }

    /**
     * The count of grid points along Y, bounds included.
     */
    public int getCountY() {
        return (int) Math.round((maxY - minY) / stepY) + 1;
    }
}
