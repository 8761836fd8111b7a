/*
 * Stand-in for the interpreter's class definition (com.aussom.ast.astClass): here only a script
 * class name and the Java class that backs it as its extern.
 */
package com.aussom.ast;

public class astClass {
    private final String name;
    private final String externClassName;

    public astClass(String name, String externClassName) {
        this.name = name;
        this.externClassName = externClassName;
    }

    public String getName() {
        return name;
    }

    public String getExternClassName() {
        return externClassName;
    }
}
