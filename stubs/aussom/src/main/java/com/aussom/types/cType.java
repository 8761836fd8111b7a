/*
 * Stand-in for the interpreter's runtime type tags (com.aussom.types.cType): one tag for each
 * value type the stand-in has.
 */
package com.aussom.types;

public enum cType {
    cNull,
    cBool,
    cInt,
    cDouble,
    cString,
    cList,
    cMap,
    cObject,
    cCallback,
    cException
}
