package org.apache.kafka.streams.kstream;

import org.apache.kafka.common.annotation.InterfaceStability;
import org.apache.kafka.common.serialization.Serde;

/**
 * {@link KGroupedTable} is an abstraction of a <i>re-grouped changelog stream</i> from a primary-keyed table,
 * usually on a different grouping key than the original primary key.
 * <p>
 * It is an intermediate representation after a re-grouping of a {@link KTable} before an aggregation is applied to the
 * new partitions resulting in a new {@link KTable}.
 */
@InterfaceStability.Unstable
public interface KGroupedTable<K, V> {

    /**
     * Count number of records of the original {@link KTable} that map to the same key into a new
     * {@link KTable} where the value is the count of the key.
     * <p>
     * Running counts are updated if the corresponding key changed in the original {@link KTable},
     * i.e., if it got aggregated.
     * This happen if the original input record is a tombstone, of it the grouping key was changed.
     *
     * @param storeName the name of the underlying {@link KTable} state store
     * @return a {@link KTable} that contains "update" records with unmodified keys and {@link Long} values that
     * represent the latest (rolling) count (i.e., number of records) for each key
     */
    KTable<K, Long> count(final String storeName);



    /**
     * Combine the values of records in this table by the grouped key and defined {@link Reducer}.
     * Combining implies that the type of the aggregate result is the same as the type of the input value.
     * <p>
     * The result is written into a local state store named {@code storeName}.
     * Furthermore, updates to the store are sent downstream into a {@link KTable} changelog stream.
     *
     * @param adder       a {@link Reducer} that adds a new value to the aggregate result
     * @param subtractor  a {@link Reducer} that removed an old value from the aggregate result
     * @param storeName   the name of the underlying {@link KTable} state store
     * @return a {@link KTable} that contains "update" records with unmodified keys, and values that represent the
     * latest (rolling) aggregate for each key
     */
    KTable<K, V> reduce(final Reducer<V> adder,
                        final Reducer<V> subtractor,
                        final String storeName);

    /**
     * Aggregate the values of records in this table by the grouped key.
     * Aggregating is a generalization of {@link #reduce(Reducer, Reducer, String) combining via reduce(...)} as it allows the
     * result to have a different type than the input values.
     * The provided {@link Initializer}, {@link Aggregator}, {@link Aggregator} specify how to compute, add, and subtract aggregate values.
     * <p>
     * The specified {@link Initializer} is applied once directly before the first input record is processed to
     * provide an initial intermediate aggregation result that is used to process the first record.
     * The adder and subtractor {@link Aggregator}s compute a new aggregate using the current aggregate (or for the
     * very first record using the intermediate aggregation result provided via the {@link Initializer}) and the
     * record's value, adding new values to and subtracting old values from the aggregate result.
     * <p>
     * The given {@link Serde} is used for the aggregation value.
     * If the default value serde is sufficient, use {@link KGroupedTable#aggregate(Initializer, Aggregator, Aggregator, String)}.
     * <p>
     * The result is written into a local state store that can be queried using the provided {@code storeName}.
     * Furthermore, updates to the store are sent downstream into a {@link KTable} changelog stream.
     *
     * @param initializer   an {@link Initializer} that provides an initial aggregate result value
     * @param adder         an {@link Aggregator} that adds a new record to the aggregate result
     * @param subtractor    an {@link Aggregator} that removed an old record from the aggregate result
     * @param aggValueSerde aggregate value serde
     * @param storeName     the name of the underlying {@link KTable} state store
     * @param <T>           the value type of the aggregated {@link KTable};
     * @return a {@link KTable} that contains "update" records with unmodified keys, and values that represent the
     * latest (rolling) aggregate for each key
     */
    <T> KTable<K, T> aggregate(final Initializer<T> initializer,
                               final Aggregator<K, V, T> adder,
                               final Aggregator<K, V, T> subtractor,
                                       final Serde<T> aggValueSerde,
                               final String storeName);


    /**
     * @see #aggregate(Initializer, Aggregator, Aggregator, Serde, String)
     */
    <T> KTable<K, T> aggregate(final Initializer<T> initializer,
                               final Aggregator<K, V, T> adder,
                               final Aggregator<K, V, T> subtractor,
                               final String storeName);


}
