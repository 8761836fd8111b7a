/*
 * Unit tests for Retrier, which runs a Callable up to maxTries times and records RetryStatus
 * values into a RingBuffer. Each test stubs the mocked Callable, calls
 * Retrier.of(...).retry(maxTries), then checks the returned Optional, how many times the Callable
 * ran, and which statuses the buffer received.
 */
package org.apache.kafka.connect.mirror.utils;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.stubbing.OngoingStubbing;

@ExtendWith(MockitoExtension.class)
public class RetrierTest {

    final String expectedResult = "result";

    /**
     * Lenient because the interrupt test stubs call() but expects it never to run, and strict
     * Mockito stubbing would fail on the unused stub.
     */
    @Mock(lenient = true)
    Callable<String> mockCallable;

    @Mock
    RingBuffer<RetryStatus> mockRingBuffer;

    @Test
    public void testTrivialExecution() throws Exception {
        int maxTries = 1;
        Mockito.when(mockCallable.call()).thenReturn(expectedResult);

        Optional<String> result = Retrier.of(mockCallable, mockRingBuffer, "test", 0L).retry(maxTries);
        MatcherAssert.assertThat("Trivial task cannot be executed with result", result.isPresent());
        MatcherAssert.assertThat("Result value is incorrect", result.get(), CoreMatchers.is(expectedResult));
        Mockito.verify(mockCallable, Mockito.times(1)).call();
        Mockito.verify(mockRingBuffer, Mockito.times(1)).add(ArgumentMatchers.eq(RetryStatus.STARTED));
    }

    @Test
    public void testRepeatedExecution() throws Exception {
        int maxTries = 10;
        int failures = 6;
        // Chained stubbing: calls one to six throw, the seventh returns expectedResult.
        OngoingStubbing<String> stub = Mockito.when(mockCallable.call());
        for (int i = 0; i < failures; i++) {
            stub = stub.thenThrow(new Exception("Failed, " + i));
        }
        stub.thenReturn(expectedResult);

        Optional<String> result = Retrier.of(mockCallable, mockRingBuffer, "test", 0L).retry(maxTries);
        MatcherAssert.assertThat("Repeated task cannot be executed with result", result.isPresent());
        MatcherAssert.assertThat("Result value is incorrect", result.get(), CoreMatchers.is(expectedResult));
        // Seven calls are expected here, so this only checks the bound set by maxTries.
        Mockito.verify(mockCallable, Mockito.atMost(maxTries)).call();
        Mockito.verify(mockRingBuffer, Mockito.times(1)).add(RetryStatus.STARTED);
        // One FAILED entry per thrown exception, six in all.
        Mockito.verify(mockRingBuffer, Mockito.times(failures)).add(ArgumentMatchers.eq(RetryStatus.FAILED));
    }

    @Test
    public void testInterruptedExecution() throws Exception {
        int maxTries = 10;
        Mockito.when(mockCallable.call()).thenThrow(new Exception("Failed"));

        // Runs on its own thread so the test thread can interrupt it.
        Thread retrierThread = new Thread(() ->
                Retrier.of(mockCallable, mockRingBuffer, "test", 2000L).retry(maxTries)
        );

        try {
            retrierThread.start();
            // 500 ms is shorter than the 2000 passed to Retrier.of, so the interrupt arrives
            // before that time runs out.
            Thread.sleep(500L);
            retrierThread.interrupt();
            // Joining first means the checks below see the thread's final calls.
            retrierThread.join();
        } catch (InterruptedException ignored) {
        }

        // Zero calls means the test expects the interrupt to land before the first attempt.
        Mockito.verify(mockCallable, Mockito.times(0)).call();
        Mockito.verify(mockRingBuffer, Mockito.times(1)).add(ArgumentMatchers.eq(RetryStatus.INTERRUPTED));
    }
}
