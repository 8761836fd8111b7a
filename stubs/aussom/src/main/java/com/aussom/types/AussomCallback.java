/*
 * Stand-in for the interpreter's callback value (com.aussom.types.AussomCallback): a script
 * function together with the environment it was made in. Here the function body is Java code the
 * embedding program (a test or an example) supplies; call() runs it with the argument list and
 * returns what it returns, an AussomException value meaning the function failed.
 */
package com.aussom.types;

import com.aussom.Environment;

import java.util.function.BiFunction;

public class AussomCallback extends AussomType {
    private final Environment env;
    private final BiFunction<Environment, AussomList, AussomType> body;

    public AussomCallback(Environment env, BiFunction<Environment, AussomList, AussomType> body) {
        super(cType.cCallback);
        this.env = env;
        this.body = body;
    }

    public Environment getEnv() {
        return env;
    }

    public AussomType call(Environment env, AussomList args) {
        AussomType ret = body.apply(env, args);
        return ret == null ? new AussomNull() : ret;
    }
}
