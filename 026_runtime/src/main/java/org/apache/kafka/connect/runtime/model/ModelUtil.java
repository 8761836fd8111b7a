package org.apache.kafka.connect.runtime.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers for the REST model classes.
 */
public final class ModelUtil {

    private ModelUtil() {
    }

    /**
     * Copies every instance field of src's class and its superclasses into dst, which must be of the same
     * class or a subclass (e.g. SourceTaskMetrics into SourceTaskAndTableMetrics).
     */
    public static void copyFields(Object src, Object dst) {
        for (Class<?> type = src.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(dst, field.get(src));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot copy field " + field, e);
                }
            }
        }
    }
}
