/*
 * Serves Kafka requests on one Netty stream and reads only one request at a time. Incoming chunks
 * are queued and built into a size-limited frame. Each complete frame gets a rising sequence id,
 * is checked, and is handed to the request handler. Reading then waits until the handler answers
 * with a response, a processed notification or a throttling signal. A request marked processed
 * moves into a bounded FIFO, so later requests can be read. Responses are written in that FIFO's
 * order; one that arrives early is parked in a map until the head's response is fully written.
 * Closing goes from OPEN through CLOSING (drain with a timeout) or straight to CLOSED, and every
 * held buffer is released.
 */
package kafka.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kafka.network.RequestChannel;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.network.Send;
import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.network.netty.ByteBufReceive;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;
import org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

public class BrokerServerStreamHandler implements NettyStream.StreamHandler, RequestChannel.ProxyChannel {
    /**
     * Marks that no request is in progress. Sequence ids start at 1 because the generator
     * increments before use, so they never equal this value.
     */
    private static final int NO_SEQUENCE = -1;
    private final Logger log;

    /**
     * Pairs a raw Send with the sequence id it answers. handleCompletedResponse uses the id to
     * check whether the finished send was the head of the pipeline queue.
     */
    public record DirectSend(Send send, long sequenceId) {
    }

    /**
     * A Send the stream can hold as its single write in progress. notifyCompletion runs once all
     * bytes are written and before release; the identifiers serve ordering and logging.
     */
    public interface PendingResponse extends Send {
        void notifyCompletion();
        long sequenceId();
        Optional<ApiKeys> apiKey();
        int correlationId();
    }

    // Processes and generates sequential unique sequenceId
    private final AtomicLong sequenceIdGenerator = new AtomicLong(0);
    private final NettyStream nettyStream;
    private final BrokerKafkaRequestHandler kafkaRequestHandler;
    private final String connectionId;
    private final KafkaPrincipalSerde principalSerde;
    private final KafkaAuthContext authContext;
    /**
     * Holds chunks retained in handleData that are not yet fully consumed. The head is polled and
     * released only when it has no readable bytes left; anything remaining is released in
     * cleanupPendingRequests.
     */
    private final Queue<ByteBuf> receivedBufs = new ArrayDeque<>();
    /**
     * A request frame that is still being assembled. It lives across chunks until complete, then
     * is closed and reset to null.
     */
    private ByteBufReceive pendingRequestBuf = null;
    private final int maxReceiveSize;
    /**
     * Sequence id of the submitted request whose outcome is still awaited. While it is set,
     * canProcessRequest is false and no further request is parsed.
     */
    private long processingRequestId = NO_SEQUENCE;
    /**
     * Set and cleared only by throttling responses. While true, received bytes stay queued without
     * being parsed.
     */
    private boolean throttled = false;
    /**
     * The one response currently being written. It is cleared after completion or in cleanup, and
     * sendRunnable refuses to replace a non-null value.
     */
    private PendingResponse pendingSendResponse = null;
    /**
     * Runs after handleClose has released resources. Its failures are logged, not propagated.
     */
    private final Runnable onCloseCompleteCallback;

    /**
     * Transitions only go forward: OPEN to CLOSING to CLOSED, or OPEN straight to CLOSED. Nothing
     * sets OPEN again.
     */
    enum State {
        OPEN, CLOSING, CLOSED;

        boolean isOpen() {
            return this == OPEN;
        }

        boolean isClosing() {
            return this == CLOSING;
        }

        boolean isClosed() {
            return this == CLOSED;
        }
    }

    private State state = State.OPEN;

    /**
     * Upper bound on how long a CLOSING stream waits for pending work before closeImmediately is
     * forced.
     */
    private final int gracefulCloseTimeoutMs;

    // Pipelined requests and responses
    // Handling in Order of receipt - queue of sequenceIds for pipelined requests
    private final int pipeliningMaxInflight;
    /**
     * Ids of requests marked processed whose responses are not yet written. Requests are read one
     * at a time, so ids enter in read order. While the queue is non-empty, only the head's
     * response may be written.
     */
    private final Queue<Long> pipelinedRequests;
    // Map of sequenceId to pending send response
    private final Map<Long, PendingResponse> pipelinedResponses;

    /**
     * Only stores collaborators and limits. The pipeline queue is presized to the in-flight limit,
     * and the stream's string form serves as both the connection id and the log prefix.
     */
    public BrokerServerStreamHandler(NettyStream nettyStream,
                                     BrokerKafkaRequestHandler kafkaRequestHandler,
                                     KafkaPrincipalSerde principalSerde,
                                     KafkaAuthContext authContext,
                                     int maxReceiveSize,
                                     int pipeliningMaxInflight,
                                     int gracefulCloseTimeoutMs,
                                     Runnable onCloseCompleteCallback) {
        this.nettyStream = nettyStream;
        this.kafkaRequestHandler = kafkaRequestHandler;
        this.connectionId = nettyStream.toString();
        this.principalSerde = principalSerde;
        this.authContext = authContext;
        this.maxReceiveSize = maxReceiveSize;
        this.onCloseCompleteCallback = onCloseCompleteCallback;
        this.gracefulCloseTimeoutMs = gracefulCloseTimeoutMs;
        this.pipeliningMaxInflight = pipeliningMaxInflight;
        this.pipelinedRequests = new ArrayDeque<>(pipeliningMaxInflight);
        this.pipelinedResponses = new HashMap<>();
        LogContext logContext = new LogContext(String.format("[%s stream=%s] ",
                BrokerServerStreamHandler.class.getSimpleName(), nettyStream));
        this.log = logContext.logger(BrokerServerStreamHandler.class);
    }

    @Override
    public void handleData(ByteBuf data) {
        // Once the stream is closing or closed, new chunks are dropped without being queued.
        if (!state.isOpen()) {
            log.debug("Stream is closed or closing, ignoring data of size {}", data.readableBytes());
            return;
        }
        log.debug("Processing request chunk of size {}", data.readableBytes());

        // retain adds a reference now owned by receivedBufs. It is released when the chunk is
        // drained or during cleanup.
        receivedBufs.add(data.retain());
        processReceivedBuffers();
    }

    @Override
    public void handleReadyForSend() {
        try {
            // Resumes writing the pending response on the event loop. If scheduling fails, the
            // connection is closed.
            nettyStream.runOnEventLoop(this::sendResponse, true);
        } catch (Throwable t) {
            handleException(t);
        }
    }

    @Override
    public void handleException(Throwable t) {
        // Parse, send and scheduling failures are all routed here, and each one closes the
        // connection at once.
        log.error("Exception occurred, closing connection {}", connectionId, t);
        closeImmediately();
    }

    @Override
    public void handleClose() {
        log.debug("Stream is closed, cleaning up resources");
        // CLOSED is set before cleanup, so tasks already queued on the event loop take their
        // closed branch and release their own buffers instead of writing.
        this.state = State.CLOSED;

        cleanupPendingRequests();
        cleanupPendingResponses();

        if (onCloseCompleteCallback != null) {
            try {
                onCloseCompleteCallback.run();
            } catch (Throwable t) {
                log.error("Exception occurred while running onCloseCompleteCallback", t);
            }
        }
    }

    /**
     * Feeds queued chunks into the frame assembler until one full request is ready, then submits
     * it and stops. So each call reads at most one request. A chunk can hold the end of one
     * request and the start of the next; the leftover stays at the head of the queue for the next
     * call. While CLOSING, chunks already queued are still parsed, but no new reads are requested.
     */
    private void processReceivedBuffers() {
        // No requests should be processed when stream is closed
        // Responses can still be sent if stream is closing
        if (state.isClosed() || !canProcessRequest()) {
            return;
        }

        while (!receivedBufs.isEmpty()) {
            ByteBuf byteBuf = receivedBufs.peek();
            if (pendingRequestBuf == null) {
                // A fresh assembler per request, given maxReceiveSize as its limit.
                pendingRequestBuf = new ByteBufReceive(nettyStream.alloc(), maxReceiveSize);
            }
            pendingRequestBuf.readFrom(byteBuf);
            // Only fully drained chunks leave the queue. A partly read chunk stays at the head.
            if (!byteBuf.isReadable()) {
                receivedBufs.poll();
                byteBuf.release();
            }

            if (pendingRequestBuf.complete()) {
                // Ids are assigned only when a frame is complete, so they number requests in read
                // order: 1, 2, 3 and so on.
                long sequenceId = sequenceIdGenerator.incrementAndGet();

                ReadableBuf readableBuf = pendingRequestBuf.payload();
                try {
                    RequestHeader header = RequestHeader.parse(readableBuf);
                    // A disabled API version raises InvalidRequestException. The catch below turns
                    // it into a closed connection.
                    if (!kafkaRequestHandler.isApiEnabled(header)) {
                        throw new InvalidRequestException("Received request api key " + header.apiKey()
                                + " with version " + header.apiVersion() + " which is not enabled.");
                    }
                    kafkaRequestHandler.parseAndSubmitKafkaRequest(readableBuf, header, connectionId, sequenceId,
                            isProxyModeLocal(header), principalSerde, authContext.principal(),
                            authContext.authenticationContext(), authContext.clientPort(),
                            authContext.clientInformation(), this);

                    // Set to null to avoid releasing twice in case of exception after adding throttling response on channel
                    readableBuf = null;

                    // From here the connection waits for a response carrying this id. Reading
                    // stays blocked until the id is cleared or moved into the pipeline queue.
                    processingRequestId = sequenceId;

                    pendingRequestBuf.close();
                    pendingRequestBuf = null;
                } catch (Throwable t) {
                    handleException(t);
                    // Returning here also skips the receiveMore call below.
                    return;
                } finally {
                    // request hasn't been added to channel, release the ByteBuf
                    if (readableBuf != null) {
                        readableBuf.close();
                    }
                }

                // Break the loop to wait for the current request to be processed
                // before processing the next request
                break;
            }
        }

        // Wait for more requests to be received
        if (state.isOpen() && receivedBufs.isEmpty()) {
            // Skipped when bytes remain queued, for example after the break left the start of the
            // next request in a chunk. The next call parses those bytes first.
            nettyStream.receiveMore();
        }
    }

    /**
     * Requests can be processed if:
     * 1. No pending request is being processed
     * 2. No throttling is in effect
     * 3. Pipelining inflight requests limit is not reached
     */
    private boolean canProcessRequest() {
        // Example with a limit of 2: once two requests are queued as processed but unanswered,
        // reading stops until the head's response is written. With a limit of 0 or less, no
        // request is ever started.
        return !throttled && processingRequestId == NO_SEQUENCE && pipelinedRequests.size() < pipeliningMaxInflight;
    }

    @Override
    public void receiveResponseFromKafka(RequestChannel.Response response) {
        // Response handling runs as an event-loop task, so it is serialised with sends and closes
        // scheduled the same way.
        nettyStream.runOnEventLoop(() -> processKafkaResponse(response), true);
    }

    public CompletableFuture<Send> sendKafkaResponse(DirectSend send) {
        // Installs a send directly as the pending write, without consulting the pipeline queue.
        // The future completes with the Send once it is fully written, or fails if the stream is
        // closed when the task runs.
        CompletableFuture<Send> future = new CompletableFuture<>();
        Runnable sendRunnable = sendRunnable(send, future);
        nettyStream.runOnEventLoop(sendRunnable, false);
        return future;
    }

    public CompletableFuture<Send> sendKafkaResponseWithDelay(DirectSend send, long delay, TimeUnit unit) {
        // Works like sendKafkaResponse, but the closed check and the write happen only when the
        // delayed task runs.
        CompletableFuture<Send> future = new CompletableFuture<>();
        nettyStream.scheduleWithDelayOnEventLoop(sendRunnable(send, future), delay, unit);
        return future;
    }

    private Runnable sendRunnable(DirectSend send, CompletableFuture<Send> completableFuture) {
        // Only one send may be outstanding. A task that finds another pending response throws from
        // the event loop instead of queuing.
        return () -> {
            // Once closed, nothing will write this send, so its buffer is released here.
            if (state.isClosed()) {
                send.send().release();
                completableFuture.completeExceptionally(new IllegalStateException("Stream is closed, cannot send: " + send));
                return;
            }
            if (pendingSendResponse != null) {
                throw new IllegalStateException("Found existing pending response before authentication: "
                        + pendingSendResponse + ". Trying to send: " + send);
            }
            pendingSendResponse = new SendPendingResponse(send, completableFuture);
            sendResponse();
        };
    }

    /**
     * Handles each handler outcome by its request's sequence id. Trace: request 1 is marked
     * processed, so queue=[1] and request 2 is read (processing=2). The SendResponse for 2 arrives
     * first; the head is 1, so it is parked in the map. Because 2 is the processing id, it is also
     * enqueued, making queue=[1,2] and letting request 3 be read. Then 1's response matches the
     * head and is written. On completion, 1 is polled and 2's parked response is written next.
     */
    private void processKafkaResponse(RequestChannel.Response response) {
        if (state.isClosed()) {
            if (response instanceof RequestChannel.SendResponse sendResponse) {
                log.info("Attempting to send response via channel for which there is no open connection, connection id {}",
                        connectionId);
                // No pending slot will own this buffer after close, so it is released here.
                sendResponse.responseSend().release();
            } else {
                log.error("After close received unexpected response type: {} for request correlation id {} ",
                        response.getClass().getName(),
                        response.request().header().correlationId());
            }
            return;
        }

        long responseRequestSequenceId = response.request().sequenceId();
        // SendResponseAndReverse is excluded here and falls through to the final branch.
        if (response instanceof RequestChannel.SendResponse sendResponse && !(response instanceof RequestChannel.SendResponseAndReverse)) {
            PendingResponse pendingResponse = new SendResponsePendingResponse(sendResponse);
            // check if SendResponse is supposed to be processing or queued
            // if SendResponse is for a request that is being processed, pipelinedRequests is empty
            // else it is being queued for pipelined request, and it should be at the head of the queue
            if (pipelinedRequests.isEmpty() || pipelinedRequests.peek().equals(responseRequestSequenceId)) {
                // process the response if the request is supposed to be processed or
                // at the head of the queue
                pendingSendResponse = pendingResponse;
                sendResponse();
            } else {
                // queue the response for later processing
                pipelinedResponses.put(responseRequestSequenceId, pendingResponse);
                // added as an inflight pipelined request
                // it's possible that pipelining started *after* a request started processing,
                // so a pipelined request must be added to the pipelinedRequests queue
                if (processingRequestId == responseRequestSequenceId) {
                    enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
                }
            }
        } else if (response instanceof RequestChannel.StartThrottlingResponse) {
            // While throttled, canProcessRequest is false and queued bytes wait. A request already
            // submitted is not affected.
            throttled = true;
        } else if (response instanceof RequestChannel.EndThrottlingResponse) {
            throttled = false;
            // Continue processing receive buffers
            processReceivedBuffers();
        } else if (response instanceof RequestChannel.RequestProcessedNotification) {
            // Only the request currently being processed may be marked processed. Any other id is
            // handled as an error and closes the connection.
            if (processingRequestId != responseRequestSequenceId) {
                handleUnexpectedResponse(response);
            } else {
                // added as an inflight pipelined request
                enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
            }
        } else if (response instanceof RequestChannel.CloseConnectionResponse) {
            log.debug("Received CloseConnectionResponse (api key = {}) for seqId = {}, correlation id = {}",
                    response.request().header().apiKey(), responseRequestSequenceId, response.request().header().correlationId());
            // Closes without waiting for pending responses. Those are released in handleClose.
            closeImmediately();
        } else {
            if (response instanceof RequestChannel.NoOpResponse) {
                log.debug("Received NoOpResponse for request (api key = {}), correlation id {}, continuing processing",
                        response.request().header().apiKey(), response.request().header().correlationId());
            } else {
                log.debug("Received unsupported response type: {} for request (api key = {}), correlation id {}",
                        response.getClass().getSimpleName(), response.request().header().apiKey(), response.request().header().correlationId());
            }
            // No-op and unrecognised outcomes finish the request without writing anything, but
            // they must still name the processing request.
            if (processingRequestId != responseRequestSequenceId) {
                handleUnexpectedResponse(response);
            } else {
                // Move to the next request
                if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(responseRequestSequenceId)) {
                    // currently processing a pipelined response request, remove from the pipelinedRequests queue
                    pipelinedRequests.poll();
                }
                // Clearing the id reopens canProcessRequest, so the next queued request can be
                // read.
                processingRequestId = NO_SEQUENCE;
                processReceivedBuffers();
            }
        }
    }

    /**
     * Moves the processing request into the ordered queue and frees the single processing slot.
     * The next request can then be read while this one's response is still outstanding.
     */
    private void enqueuePipelinedRequestAndProcessReceivedBuffers(long sequenceId) {
        pipelinedRequests.offer(sequenceId);
        processingRequestId = NO_SEQUENCE;
        processReceivedBuffers();
    }

    private void handleUnexpectedResponse(RequestChannel.Response response) {
        // The message names both the expected and the received sequence id. Handling it closes the
        // connection.
        handleException(new IllegalStateException("Received unexpected " + response.getClass().getSimpleName()
                + " for request (api key = " + response.request().header().apiKey() + ") " +
                "correlation id " + response.request().header().correlationId() +
                ", expected seqId = " + processingRequestId + ", got seqId = " + response.request().sequenceId()));
    }

    /**
     * Writes as much of the pending response as the channel accepts. A partial write stays pending
     * until the next call, such as from handleReadyForSend. This is also where a CLOSING stream
     * finishes: once the last response is out and nothing else remains, it closes at once.
     */
    private void sendResponse() {
        if (state.isClosed() || pendingSendResponse == null) {
            return;
        }

        try {
            // Send as much as possible until we complete the pending send
            long written = pendingSendResponse.writeTo(nettyStream.transferableChannel());
            log.debug("Written {} of {}, stream writable? {}", written, pendingSendResponse, nettyStream.isReadyForSending());

            if (pendingSendResponse.completed()) {
                handleCompletedResponse();
            }

            // Graceful close with empty queue
            if (state.isClosing() && hasNoPendingRequestsResponses()) {
                closeImmediately();
            }
        } catch (Throwable t) {
            handleException(t);
        }
    }

    private void handleCompletedResponse() {
        // Completion callbacks run before the buffer is released. If the finished send was the
        // pipeline head, the head is dropped. The next head's parked response, if already present,
        // is written right away; otherwise the slot stays empty until processKafkaResponse
        // receives it.
        pendingSendResponse.notifyCompletion();
        long completedRequestId = pendingSendResponse.sequenceId();
        log.debug("Completed response {} (api key = {}) for seqId = {}, correlation id = {}",
                pendingSendResponse, pendingSendResponse.apiKey(), pendingSendResponse.sequenceId(),
                pendingSendResponse.correlationId());

        pendingSendResponse.release();
        pendingSendResponse = null;
        if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(completedRequestId)) {
            // completed a pipelined request (at the head of the queue)
            if (processingRequestId == completedRequestId) {
                // A queued request was moved out of the processing slot when it was enqueued.
                // Finding it in both places means the state is inconsistent.
                throw new IllegalStateException("Pipelined request (seqId=" + completedRequestId + ") " +
                        "must have cleared pending processing request id");
            }
            // remove the completed request from the queue
            pipelinedRequests.poll();
            // continue with next request
            if (!pipelinedRequests.isEmpty()) {
                // Removing the entry from the map hands ownership to pendingSendResponse, so
                // cleanup cannot release it twice.
                PendingResponse nextResponse = pipelinedResponses.remove(pipelinedRequests.peek());
                if (nextResponse != null) {
                    // next request has been completely processed, send the response
                    pendingSendResponse = nextResponse;
                    sendResponse();
                }
            }
        }
        // Covers the non-pipelined case, where the response was sent while its request still held
        // the processing slot.
        if (processingRequestId == completedRequestId) {
            // reset the processing request id
            processingRequestId = NO_SEQUENCE;
        }
        processReceivedBuffers();
    }

    private boolean hasNoPendingRequestsResponses() {
        // True only when nothing is being written, parked, queued or processed, and decides
        // whether closing can finish now. Bytes still sitting in receivedBufs are not counted.
        return pendingSendResponse == null
                && pipelinedResponses.isEmpty()
                && pipelinedRequests.isEmpty()
                && processingRequestId == NO_SEQUENCE;
    }

    /**
     * Runs on the event loop, ordered with responses. With nothing pending, it closes at once.
     * Otherwise it enters CLOSING, which stops intake of new data, lets sendResponse close once
     * the pipeline drains, and schedules a forced close after gracefulCloseTimeoutMs. If the
     * stream has already closed by then, the forced close does nothing.
     */
    void closeGracefully() {
        nettyStream.runOnEventLoop(() -> {
            if (!state.isOpen()) {
                log.debug("Stream is already closed or closing, ignoring graceful close request");
                return;
            }

            if (hasNoPendingRequestsResponses()) {
                log.debug("Stream is closing immediately due to send failure " +
                                "or no pending requests or responses");

                closeImmediately();
            } else {
                log.debug("Stream is gracefully closing with timeout {}ms", gracefulCloseTimeoutMs);

                try {
                    this.state = State.CLOSING;
                    nettyStream.scheduleWithDelayOnEventLoop(() -> {
                        log.debug("Graceful close timeout reached, closing stream immediately");
                        closeImmediately();
                    }, gracefulCloseTimeoutMs, TimeUnit.MILLISECONDS);
                } catch (Throwable e) {
                    log.warn("Failed to schedule close, closing immediately", e);
                    closeImmediately();
                }
            }
        }, false);
    }

    private void closeImmediately() {
        // Repeated calls after the state is CLOSED only log and return.
        if (state.isClosed()) {
            log.debug("Stream is already closed, ignoring close request");
            return;
        }

        nettyStream.closeStream();

        // Assumes that closeStream will call handleClose callback synchronously on the same thread
        // otherwise the state would be wrong when handleClose is called after
        this.state = State.CLOSED;
    }

    private boolean isProxyModeLocal(RequestHeader header) {
        // Always false, so every request is submitted with local proxy mode off.
        return false;
    }

    /**
     * Called from handleClose. It releases the pending write and every parked response. One try
     * covers the whole loop, so a failed release is logged and the remaining responses are not
     * released.
     */
    private void cleanupPendingResponses() {
        try {
            if (pendingSendResponse != null) {
                pendingSendResponse.release();
                pendingSendResponse = null;
            }
            for (PendingResponse response : pipelinedResponses.values()) {
                response.release();
            }
            pipelinedResponses.clear();
        } catch (Throwable t) {
            log.error("Error while releasing pending responses", t);
        }
    }

    /**
     * Releases the partial frame and every retained chunk. safeRelease logs failures instead of
     * throwing, so this loop always empties the queue.
     */
    private void cleanupPendingRequests() {
        // cleanup pending request buffers
        if (pendingRequestBuf != null) {
            try {
                pendingRequestBuf.close();
                pendingRequestBuf = null;
            } catch (Throwable t) {
                log.error("Error while releasing request buffer", t);
            }
        }
        while (!receivedBufs.isEmpty()) {
            ReferenceCountUtil.safeRelease(receivedBufs.poll());
        }
    }

    /**
     * The returned view is read-only but live, so it reflects later changes to the queue.
     */
    Collection<Long> pipelinedRequests() {
        return Collections.unmodifiableCollection(pipelinedRequests);
    }

    Map<Long, PendingResponse> pipelinedResponses() {
        return Collections.unmodifiableMap(pipelinedResponses);
    }

    long processingRequestId() {
        return processingRequestId;
    }

    PendingResponse pendingSendResponse() {
        return pendingSendResponse;
    }

    /**
     * Replaces the pending write directly, without releasing any previous one.
     */
    void pendingSendResponse(PendingResponse pendingSendResponse) {
        this.pendingSendResponse = pendingSendResponse;
    }

    State state() {
        return state;
    }

    boolean hasReceivedBufs() {
        return !receivedBufs.isEmpty();
    }

    /**
     * Wraps a DirectSend. Completion finishes the caller's future with the Send. Having no request
     * header, it reports an empty apiKey and a correlationId of -1, which appear only in logging.
     */
    private record SendPendingResponse(DirectSend directSend,
                                       CompletableFuture<Send> completableFuture)
            implements PendingResponse {

        @Override
        public void notifyCompletion() {
            completableFuture.complete(directSend.send());
        }

        @Override
        public long sequenceId() {
            return directSend().sequenceId();
        }

        @Override
        public Optional<ApiKeys> apiKey() {
            return Optional.empty();
        }

        @Override
        public int correlationId() {
            return -1;
        }

        @Override
        public boolean completed() {
            return directSend.send().completed();
        }

        @Override
        public long size() {
            return directSend.send().size();
        }

        @Override
        public void release() {
            directSend.send().release();
        }

        @Override
        public long writeTo(TransferableChannel channel) throws IOException {
            return directSend.send().writeTo(channel);
        }

        @Override
        public String toString() {
            return directSend.send().toString();
        }
    }

    /**
     * Wraps a handler SendResponse. Completion runs its optional onComplete callback with the
     * written Send, and all identifiers come from the originating request.
     */
    private record SendResponsePendingResponse(RequestChannel.SendResponse sendResponse)
            implements PendingResponse {
        @Override
        public void notifyCompletion() {
            sendResponse.onComplete().foreach(c -> c.apply(sendResponse.responseSend()));
        }

        @Override
        public long sequenceId() {
            return sendResponse.request().sequenceId();
        }

        @Override
        public Optional<ApiKeys> apiKey() {
            return Optional.of(sendResponse.request().header().apiKey());
        }

        @Override
        public int correlationId() {
            return sendResponse.request().header().correlationId();
        }

        @Override
        public boolean completed() {
            return sendResponse.responseSend().completed();
        }

        @Override
        public long size() {
            return sendResponse.responseSend().size();
        }

        @Override
        public void release() {
            sendResponse.responseSend().release();
        }

        @Override
        public long writeTo(TransferableChannel channel) throws IOException {
            return sendResponse.responseSend().writeTo(channel);
        }

        @Override
        public String toString() {
            return sendResponse.toString();
        }
    }
}
