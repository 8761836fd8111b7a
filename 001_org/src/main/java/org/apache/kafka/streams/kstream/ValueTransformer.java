package org.apache.kafka.streams.kstream;

import org.apache.kafka.streams.processor.ProcessorContext;

/**
 * The {@code ValueTransformer} interface for stateful mapping of a value to a new value (with possible new type).
 * This is a stateful record-by-record operation, i.e, {@link #transform(Object)} is invoked individually for each
 * record of a stream and can access and modify a state that is available beyond a single call of
 * {@link #transform(Object) transform()} (cf. {@link ValueMapper} for stateless value transformation).
 * Additionally, this {@code ValueTransformer} can {@link ProcessorContext#schedule(long) schedule} a method to be
 * {@link #punctuate(long) called periodically} with the provided context.
 * If you need to modify the key, use {@link KeyValueMapper} or {@link Transformer}.
 *
 * @param <V> value type of the input stream
 * @param <R> value type of the output stream
 */
public interface ValueTransformer<V, R> {

    /**
     * Initialize this transformer.
     * <p>
     * The provided {@link ProcessorContext context} can be used to access topology and record meta data, to
     * {@link ProcessorContext#schedule(long) schedule} a method to be {@link #punctuate(long) called periodically}
     * and to access attached state stores.
     *
     * @param context the context
     */
    void init(final ProcessorContext context);

    /**
     * Transform the given value to a new value.
     *
     * @param value the value to be transformed
     * @return the new value
     */
    R transform(final V value);

    /**
     * Perform any periodic operations, if this processor {@link ProcessorContext#schedule(long) schedule itself} with
     * the context during {@link #init(ProcessorContext) initialization} to be called by the framework.
     * If this record transformer does not schedule periodic method calls,
     * it can simply "return null;" (to indicate that no output -- or no output record -- is produced).
     *
     * @param timestamp when the operation is being called
     * @return new value (<b>can</b> be 'null')
     */
    R punctuate(long timestamp);

    /**
     * Close this processor and clean up any resources.
     */
    void close();

}
