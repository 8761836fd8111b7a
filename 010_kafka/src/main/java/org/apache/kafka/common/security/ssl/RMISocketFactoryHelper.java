/*
 * Builds RMI socket factories by reflection from a class name. It calls that class's constructor
 * taking a single InetAddress and passes the given bind address. Both public methods share
 * createInstance, which turns each checked reflective failure into an
 * UnsupportedOperationException that keeps the original as its cause.
 */
package org.apache.kafka.common.security.ssl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

public class RMISocketFactoryHelper {

    public static RMIServerSocketFactory createRMIServerSocketFactory(String serverClassName,java.net.InetAddress bindAddress){
        Object obj = createInstance(serverClassName, new Class[] {java.net.InetAddress.class},new Object[] {bindAddress});
        // A null return means the constructor ran but the object is not a server socket factory,
        // so callers must handle null.
        if(obj instanceof RMIServerSocketFactory){
            return ((RMIServerSocketFactory)obj);
        }
        return null;
    }

    public static RMIClientSocketFactory createRMIClientSocketFactory(String clientClassName, java.net.InetAddress bindAddress) {
        Object obj = createInstance(clientClassName, new Class[] {java.net.InetAddress.class},new Object[] {bindAddress});
        // Same rule as the server variant: the wrong type gives null, not an exception.
        if(obj instanceof RMIClientSocketFactory){
            return ((RMIClientSocketFactory)obj);
        }
        return null;
    }

    private static Object createInstance(String className, Class<?>[] ctorArgTypes, Object[] ctorArgs) {
        try {
            // A failing static initializer surfaces here as ExceptionInInitializerError, which
            // none of the handlers below catch.
            Class<?> cls = Class.forName(className);
            // getDeclaredConstructor also finds non-public constructors, but newInstance still
            // applies access checks, so a private constructor ends in the IllegalAccessException
            // branch.
            Constructor<?> ctor = cls.getDeclaredConstructor(ctorArgTypes);

            return ctor.newInstance(ctorArgs);
        } catch (InstantiationException ie) {
            throw new UnsupportedOperationException(
                    "Unable to instantiate specified class " + className, ie);
        } catch (InvocationTargetException ite) {
            // The InvocationTargetException wraps whatever the constructor itself threw.
            throw new UnsupportedOperationException(
                    "Constructor threw an exception for " + className, ite);
        } catch (NoSuchMethodException nsme) {
            throw new UnsupportedOperationException(
                    "Unable to find suitable constructor for class " + className,
                    nsme);
        } catch (IllegalAccessException iae) {
            throw new UnsupportedOperationException(
                    "Unable to access specified class " + className, iae);
        } catch (ClassNotFoundException cnfe) {
            throw new UnsupportedOperationException(
                    "Unable to find class " + className, cnfe);
        }
    }
}
