/*
 * Stand-in for the interpreter's exception value (com.aussom.types.AussomException): a script
 * error returned as a value; isEx() is true and getText() gives its message.
 */
package com.aussom.types;

public class AussomException extends AussomType {
    private final String text;

    public AussomException(String text) {
        super(cType.cException);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean isEx() {
        return true;
    }

    @Override
    public String toString() {
        return "exception: " + text;
    }
}
