/*
 * Stand-in for the interpreter's null value (com.aussom.types.AussomNull).
 */
package com.aussom.types;

public class AussomNull extends AussomType {
    public AussomNull() {
        super(cType.cNull);
    }

    @Override
    public String toString() {
        return "null";
    }
}
