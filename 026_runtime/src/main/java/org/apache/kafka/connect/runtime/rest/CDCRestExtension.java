/*
 * Adds two JAX-RS resources, CDCResource and ConnectorsResourceExtension, to a Connect worker's
 * REST server. register reads the Herder out of the cluster-state object the extension context
 * supplies, then reads the Worker out of that Herder, and builds both resources from the Herder
 * and the worker's config. configure and close do nothing, and version reports the Kafka client
 * version.
 */
package org.apache.kafka.connect.runtime.rest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.rest.ConnectRestExtension;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;
import org.apache.kafka.connect.runtime.AbstractHerder;
import org.apache.kafka.connect.runtime.Herder;
import org.apache.kafka.connect.runtime.Worker;
import org.apache.kafka.connect.runtime.health.ConnectClusterStateImpl;

/**
 * Registers CDCResource and ConnectorsResourceExtension in the worker's REST server
 * (rest.extension.classes=org.apache.kafka.connect.runtime.rest.CDCRestExtension).
 */
public class CDCRestExtension implements ConnectRestExtension {

    @Override
    public void register(ConnectRestExtensionContext restPluginContext) {
        try {
            // The context hands over the cluster state only; the worker's Herder and config sit behind it.
            Herder herder = (Herder) field(ConnectClusterStateImpl.class, "herder").get(restPluginContext.clusterState());
            Worker worker = (Worker) field(AbstractHerder.class, "worker").get(herder);
            restPluginContext.configurable().register(new CDCResource(herder, worker.config()));
            restPluginContext.configurable().register(new ConnectorsResourceExtension(herder, worker.config()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("This worker's Herder cannot be reached", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField searches only the given class and not its superclasses, so each lookup
        // must name the class that declares the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void configure(Map<String, ?> configs) {
    }

    @Override
    public void close() {
    }

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }
}
