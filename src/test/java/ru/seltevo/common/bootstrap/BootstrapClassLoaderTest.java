/*
 * Checks BootstrapClassLoader.getJars. A jar file yields itself, a folder yields its .jar files,
 * and with true it also yields those one subfolder down but none deeper. Other paths throw.
 */
package ru.seltevo.common.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapClassLoaderTest {

    @Test
    void getJarsTakesJarsOneFolderLevelDeep(@TempDir Path dir) throws Exception {
        Path top = Files.createFile(dir.resolve("a.jar"));
        Path other = Files.createFile(dir.resolve("b.txt"));
        Path inner = Files.createFile(Files.createDirectories(dir.resolve("sub")).resolve("c.jar"));
        Files.createFile(Files.createDirectories(dir.resolve("sub/deeper")).resolve("d.jar"));

        // A jar file passed directly comes back alone, as its own URL.
        assertArrayEquals(new URL[]{top.toUri().toURL()}, BootstrapClassLoader.getJars(top.toFile(), true));
        // With false, sub/c.jar is left out, and b.txt always is.
        assertArrayEquals(new URL[]{top.toUri().toURL()}, BootstrapClassLoader.getJars(dir.toFile(), false));
        Set<URL> both = new HashSet<URL>();
        both.add(top.toUri().toURL());
        both.add(inner.toUri().toURL());
        // The order of the returned URLs isn't fixed, so they are compared as a set, and the
        // length check rules out duplicates.
        URL[] jars = BootstrapClassLoader.getJars(dir.toFile(), true);
        assertEquals(both, new HashSet<URL>(Arrays.asList(jars)));
        assertEquals(2, jars.length);

        // A non-jar file and a path that doesn't exist both raise the same message.
        for (File unknown : new File[]{other.toFile(), dir.resolve("none").toFile()}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> BootstrapClassLoader.getJars(unknown, true));
            assertEquals("Unknown path to jars!", e.getMessage());
        }
    }
}
