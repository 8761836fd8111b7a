/*
 * Stand-in for the interpreter's engine (com.aussom.Engine). It knows the script classes by name:
 * Buffer (extern ABuffer) and the kafka module's extern classes (extern
 * com.jalsalix.aussom.<name>). instantiateObject makes an object of such a class with a new extern
 * made by its no-arg constructor. call does what the interpreter does for a script's `obj.m(...)`
 * (and for the extern constructor call `newX(...)` in a script's `new X(...)`): it calls the
 * extern's m(env, args) with an environment whose class instance is the object.
 */
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Engine {
    private static final String[] KAFKA_CLASSES = {
            "KafkaProducer", "KafkaConsumer", "KafkaShareConsumer", "KafkaAdmin",
            "KafkaListener", "KafkaShareListener", "KafkaRecord"
    };

    private final Map<String, astClass> classes = new ConcurrentHashMap<>();
    private final LoggingInt logger = new DefaultLoggingImpl();

    public Engine() {
        classes.put("Buffer", new astClass("Buffer", ABuffer.class.getName()));
        for (String name : KAFKA_CLASSES) {
            classes.put(name, new astClass(name, "com.jalsalix.aussom." + name));
        }
    }

    public astClass getClassByName(String name) {
        return classes.get(name);
    }

    public LoggingInt getLogger() {
        return logger;
    }

    public AussomObject instantiateObject(String name) throws aussomException {
        astClass cls = getClassByName(name);
        if (cls == null) {
            throw new aussomException("Class '" + name + "' not found.");
        }
        AussomObject obj = new AussomObject(cls);
        try {
            obj.setExternObject(Class.forName(cls.getExternClassName()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new aussomException("Extern class '" + cls.getExternClassName() + "' could not be made: " + e);
        }
        return obj;
    }

    /** A script's `obj.method(args...)`; a thrown aussomException is the script exception. */
    public AussomType call(AussomObject obj, String method, AussomType... args) throws aussomException {
        Object ext = obj.getExternObject();
        try {
            Method m = ext.getClass().getMethod(method, Environment.class, ArrayList.class);
            return (AussomType) m.invoke(ext, new Environment(this, obj, obj), new ArrayList<>(Arrays.asList(args)));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof aussomException) {
                throw (aussomException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new aussomException(obj.getClassDef().getName() + "." + method + "(): " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new aussomException("No method " + obj.getClassDef().getName() + "." + method + "(): " + e);
        }
    }
}
