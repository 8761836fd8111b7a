/*
 * Stand-in for the interpreter's list value (com.aussom.types.AussomList): an ordered list of
 * values that callers fill with add() and read through getValue().
 */
package com.aussom.types;

import java.util.ArrayList;

public class AussomList extends AussomType {
    private final ArrayList<AussomType> value = new ArrayList<>();

    public AussomList() {
        super(cType.cList);
    }

    public void add(AussomType item) {
        value.add(item);
    }

    public ArrayList<AussomType> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
