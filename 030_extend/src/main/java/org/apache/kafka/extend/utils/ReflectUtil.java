package org.apache.kafka.extend.utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Class path, reflection and byte helpers. Numbers are big-endian (as Kafka's IntegerSerializer and
 * LongSerializer write them): a delay header is 8 bytes, a partition or flag header 4 bytes, and a
 * string header UTF-8.
 */
public class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Looks the name up on the class path; a missing resource throws FileNotFoundException.
     */
    public static InputStream getResourceAsStream(String name) throws FileNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = (loader == null ? ReflectUtil.class.getClassLoader() : loader).getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException("Resource not found on the class path: " + name);
        }
        return in;
    }

    public static Object getStaticField(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + clazz.getName() + "." + fieldName, e);
        }
    }

    public static long byte2Long(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static byte[] long2Bytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    /**
     * A null value gives null (a header without a value).
     */
    public static byte[] int2Bytes(Integer value) {
        return value == null ? null : ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    public static byte[] str2Bytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
