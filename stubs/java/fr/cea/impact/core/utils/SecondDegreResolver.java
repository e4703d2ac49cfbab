/*
 * Stand-in for the shared maths library's quadratic solver (fr.cea), which is not here.
 */
package fr.cea.impact.core.utils;

/**
 * Solves a x² + b x + c = 0 in the reals.
 */
public class SecondDegreResolver {
    private final int countOfRealSolution;
    private final double x1;
    private final double x2;

    public SecondDegreResolver(double a, double b, double c) {
        double delta = b * b - 4 * a * c;
        if (delta > 0) {
            countOfRealSolution = 2;
            x1 = (-b - Math.sqrt(delta)) / (2 * a);
            x2 = (-b + Math.sqrt(delta)) / (2 * a);
        } else if (delta == 0) {
            countOfRealSolution = 1;
            x1 = -b / (2 * a);
            x2 = x1;
        } else {
            countOfRealSolution = 0;
            x1 = Double.NaN;
            x2 = Double.NaN;
        }
    }

    public int getCountOfRealSolution() {
        return countOfRealSolution;
    }

    public double getX1() {
        return x1;
    }

    public double getX2() {
        return x2;
    }
}
