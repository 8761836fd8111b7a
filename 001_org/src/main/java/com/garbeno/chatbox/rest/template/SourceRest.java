package com.garbeno.chatbox.rest.template;

import java.util.Map;

/**
 * A REST endpoint that RestStreamSourceTask loads by class name (the "endpoint" setting) and
 * calls once per poll; implementations are the user's and need a public no-arg constructor.
 */
public interface SourceRest
{
    /** Receives the connector's "source.config*" settings, keys unchanged, before each send. */
    void config(Map<String, String> config);

    /** Calls the endpoint and returns the response that becomes the record value. */
    String send() throws Exception;

    /** Source partition of the record made from the last send. */
    Map<String, ?> getOffsetKey();

    /** Source offset of the record made from the last send. */
    Map<String, ?> getOffsetValue();
}
