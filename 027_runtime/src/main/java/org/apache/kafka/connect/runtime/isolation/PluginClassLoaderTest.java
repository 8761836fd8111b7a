package org.apache.kafka.connect.runtime.isolation;

import java.net.URL;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests for PluginClassLoader, specifically testing the hybrid approach
 * that respects excluded classes when they exist in the parent classloader.
 */
public class PluginClassLoaderTest {

    private static PluginClassLoader pluginLoader;
    private static ClassLoader parentLoader;

    @BeforeAll
    static void setUp() throws Exception {
        // Get the plugin JAR containing the excluded class bundler
        Set<Path> pluginPaths = TestPlugins.pluginPath(TestPlugins.TestPlugin.EXCLUDED_CLASS_BUNDLER_CONVERTER);
        // Only one plugin is requested, so the first path is used; an empty set would make next()
        // throw NoSuchElementException and fail setup.
        Path pluginJar = pluginPaths.iterator().next();
        URL pluginUrl = pluginJar.toUri().toURL();

        // Use current classloader as parent
        parentLoader = PluginClassLoaderTest.class.getClassLoader();

        // Create PluginClassLoader with plugin URL
        pluginLoader = new PluginClassLoader(pluginUrl, new URL[]{pluginUrl}, parentLoader);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Null when setUp failed before the loader was assigned; skipping close keeps that
        // original failure visible.
        if (pluginLoader != null) {
            pluginLoader.close();
        }
    }

    /**
     * Test that excluded classes (org.slf4j.*) that exist in parent classloader
     * are loaded from parent, not from the plugin.
     */
    @Test
    void testExcludedClassInParentLoadsFromParent() throws Exception {
        // Load org.slf4j.Logger, which is excluded for child-first loading
        // and available in the parent classloader
        Class<?> loggerClass = pluginLoader.loadClass("org.slf4j.Logger");

        // Verify it was loaded from parent, not from PluginClassLoader
        assertNotEquals(pluginLoader, loggerClass.getClassLoader(),
            "Excluded class available in parent should load from parent, " +
            "not from PluginClassLoader");

        // Verify it's from the parent classloader hierarchy
        ClassLoader actualLoader = loggerClass.getClassLoader();
        // getClassLoader() returns null for bootstrap-loaded classes, which the helper accepts as
        // part of any parent chain.
        assertTrue(isInParentHierarchy(actualLoader, parentLoader),
            "Excluded class should be loaded from parent classloader hierarchy");
    }

    /**
     * Test that excluded classes NOT in parent load from the plugin as fallback.
     * This is CRITICAL for connectors that bundle their own dependencies
     * like JMS in their plugin JAR that aren't available in Connect's parent.
     */
    @Test
    void testExcludedClassNotInParentLoadsFromPlugin() throws Exception {
        // Verify parent doesn't have javax.jms.Message
        assertThrows(ClassNotFoundException.class, () -> {
            // If javax.jms ever reaches the test classpath, this fails first, because the fallback
            // below would no longer be exercised.
            parentLoader.loadClass("javax.jms.Message");
        }, "Test precondition failed: javax.jms.Message should NOT be in parent classloader");

        // But we should still be able to load it from the plugin as fallback
        // This is how PluginClassLoader works - it tries parent first, falls back to plugin
        Class<?> jmsMessageClass = pluginLoader.loadClass("javax.jms.Message");

        // Verify it loaded from PluginClassLoader (fallback for bundled dependencies)
        assertEquals(pluginLoader, jmsMessageClass.getClassLoader(),
            "Excluded class not in parent should fall back to plugin JAR. " +
            "This fallback is critical for connectors that bundle javax.* classes like JMS.");
    }

    /**
     * Test that an excluded class found neither in the parent nor in the plugin JAR
     * results in a ClassNotFoundException.
     */
    @Test
    void testExcludedClassNotInParentOrPluginThrowsCNFE() {
        // Try to load a class that doesn't exist anywhere (neither parent nor plugin)
        // This should throw ClassNotFoundException
        assertThrows(ClassNotFoundException.class, () -> {
            // The plugin JAR must not bundle this class, or the expected ClassNotFoundException
            // would not occur.
            pluginLoader.loadClass("javax.faces.FacesException");
        }, "Excluded class not in parent or plugin should throw ClassNotFoundException");
    }

    /**
     * Helper to check if a classloader is in the given parent's hierarchy.
     */
    private boolean isInParentHierarchy(ClassLoader loader, ClassLoader expectedParent) {
        // Walks up from expectedParent, so only expectedParent and its ancestors match. A loader
        // that is a child of expectedParent does not.
        ClassLoader current = expectedParent;
        while (current != null) {
            if (current == loader) {
                return true;
            }
            // getParent() returns null above the top loader, which ends the walk.
            current = current.getParent();
        }
        // Also accept if it's the same loader (came from parent directly)
        return loader == null || loader == expectedParent;
    }
}
