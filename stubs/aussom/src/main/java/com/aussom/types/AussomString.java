/*
 * Stand-in for the interpreter's string value (com.aussom.types.AussomString).
 */
package com.aussom.types;

public class AussomString extends AussomType {
    private final String value;

    public AussomString(String value) {
        super(cType.cString);
        this.value = value;
    }

    public String getValueString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
