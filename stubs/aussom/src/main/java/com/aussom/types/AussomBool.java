/*
 * Stand-in for the interpreter's bool value (com.aussom.types.AussomBool).
 */
package com.aussom.types;

public class AussomBool extends AussomType {
    private final boolean value;

    public AussomBool(boolean value) {
        super(cType.cBool);
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
