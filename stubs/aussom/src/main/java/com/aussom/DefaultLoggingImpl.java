/*
 * Stand-in for the interpreter's default logger (com.aussom.DefaultLoggingImpl): writes each line
 * to standard error.
 */
package com.aussom;

public class DefaultLoggingImpl implements LoggingInt {
    @Override
    public void log(String text) {
        System.err.println(text);
    }
}
