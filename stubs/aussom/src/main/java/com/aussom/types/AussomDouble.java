/*
 * Stand-in for the interpreter's double value (com.aussom.types.AussomDouble).
 */
package com.aussom.types;

public class AussomDouble extends AussomType {
    private final double value;

    public AussomDouble(double value) {
        super(cType.cDouble);
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
