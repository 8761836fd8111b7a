/*
 * Stand-in for the interpreter's object value (com.aussom.types.AussomObject): an instance of a
 * script class, which for an extern class holds the Java object that implements it.
 */
package com.aussom.types;

import com.aussom.ast.astClass;

public class AussomObject extends AussomType {
    private astClass classDef;
    private Object externObject = null;

    public AussomObject(astClass classDef) {
        super(cType.cObject);
        this.classDef = classDef;
    }

    public astClass getClassDef() {
        return classDef;
    }

    public void setClassDef(astClass classDef) {
        this.classDef = classDef;
    }

    public Object getExternObject() {
        return externObject;
    }

    public void setExternObject(Object externObject) {
        this.externObject = externObject;
    }

    @Override
    public String toString() {
        return classDef.getName() + " object";
    }
}
