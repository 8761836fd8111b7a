/*
 * Stand-in for the interpreter's base value type (com.aussom.types.AussomType): every script value
 * carries its type tag, and only an exception value answers true to isEx().
 */
package com.aussom.types;

public abstract class AussomType {
    private final cType type;

    protected AussomType(cType type) {
        this.type = type;
    }

    public cType getType() {
        return type;
    }

    public boolean isEx() {
        return false;
    }
}
