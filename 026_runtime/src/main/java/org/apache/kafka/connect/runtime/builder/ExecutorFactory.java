/*
 * Declares a single factory method that hands out an ExecutorService.
 */
package org.apache.kafka.connect.runtime.builder;

import java.util.concurrent.ExecutorService;

public interface ExecutorFactory {
    /**
     * new executor.
     *
     * @return executor
     */
    ExecutorService newExecutor();
}
