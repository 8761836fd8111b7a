/*
 * Stand-in for the interpreter's logger contract (com.aussom.LoggingInt).
 */
package com.aussom;

public interface LoggingInt {
    void log(String text);
}
