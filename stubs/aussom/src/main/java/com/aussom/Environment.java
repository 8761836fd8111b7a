/*
 * Stand-in for the interpreter's call environment (com.aussom.Environment): the engine, the script
 * object whose method is running (getClassInstance, whose extern is the Java instance called) and
 * the current object; clone() gives a fresh environment for one callback run.
 */
package com.aussom;

import com.aussom.types.AussomObject;

public class Environment {
    private final Engine engine;
    private final AussomObject classInstance;
    private final AussomObject curObj;

    public Environment(Engine engine) {
        this(engine, null, null);
    }

    public Environment(Engine engine, AussomObject classInstance, AussomObject curObj) {
        this.engine = engine;
        this.classInstance = classInstance;
        this.curObj = curObj;
    }

    public Engine getEngine() {
        return engine;
    }

    public AussomObject getClassInstance() {
        return classInstance;
    }

    public AussomObject getCurObj() {
        return curObj;
    }

    public Environment clone(AussomObject curObj) {
        return new Environment(engine, classInstance, curObj);
    }
}
