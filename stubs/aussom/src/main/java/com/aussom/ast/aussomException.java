/*
 * Stand-in for the interpreter's checked error (com.aussom.ast.aussomException), which an extern
 * method throws to raise a script exception.
 */
package com.aussom.ast;

public class aussomException extends Exception {
    public aussomException(String message) {
        super(message);
    }
}
