/*
 * Stand-in for the interpreter's map value (com.aussom.types.AussomMap): string keys to values, in
 * insertion order.
 */
package com.aussom.types;

import java.util.LinkedHashMap;
import java.util.Map;

public class AussomMap extends AussomType {
    private final Map<String, AussomType> value = new LinkedHashMap<>();

    public AussomMap() {
        super(cType.cMap);
    }

    public void put(String key, AussomType item) {
        value.put(key, item);
    }

    public Map<String, AussomType> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
