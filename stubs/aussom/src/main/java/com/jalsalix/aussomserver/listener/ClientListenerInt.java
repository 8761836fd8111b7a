/*
 * Stand-in for the server's listener contract (com.jalsalix.aussomserver.listener.ClientListenerInt):
 * the server calls start() on a thread of its own, which blocks while the listener runs, and
 * stop() later from another thread.
 */
package com.jalsalix.aussomserver.listener;

public interface ClientListenerInt {
    String getName();

    void start() throws Exception;

    void stop();

    boolean isRunning();
}
