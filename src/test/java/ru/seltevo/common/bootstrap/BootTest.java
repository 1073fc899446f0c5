/*
 * Runs Boot in a child JVM whose working folder is a fresh temporary app folder, then checks the
 * merged output and the exit status. Each test puts AppMain's class files either loose under
 * classes/ or inside jars under lib/app and lib.app.update. run() builds the java command, sending
 * -D options to the JVM and everything else to Boot. Assertions read what AppMain prints and the
 * trailing exit=<status> that run() appends.
 */
package ru.seltevo.common.bootstrap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.log4j.LogManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts Boot as a user does: a child JVM in a temporary app folder.
 */
class BootTest {

    /**
     * Binary name of AppMain, handed to Boot as the main class to start.
     */
    private static final String MAIN = AppMain.class.getName();
    /**
     * The nested NoExit class is a separate class file, so both files are copied or packed.
     */
    private static final String[] MAIN_CLASS_FILES = {"AppMain.class", "AppMain$NoExit.class"};

    @TempDir
    Path app;

    /**
     * Runs before each test so that every test's app folder has the lib/app and classes folders.
     */
    @BeforeEach
    void layOut() throws IOException {
        Files.createDirectories(app.resolve("lib/app"));
        Files.createDirectories(app.resolve("classes"));
    }

    @Test
    void startsMainFromClassesThroughBootstrapLoader() throws Exception {
        copyMainClasses(app.resolve("classes"));
        String out = run(MAIN, "a", "b");
        assertTrue(out.contains("args [a, b]"), out);
        assertTrue(out.contains("loader true true"), out);
        // Runtime info must not be printed unless it is asked for.
        assertFalse(out.contains("Java Runtime"), out);
        assertTrue(out.endsWith("exit=0"), out);
    }

    @Test
    void missingMainClassExitsWithOne() throws Exception {
        // No arguments at all and an empty main class name must fail the same way.
        for (String out : new String[]{run(), run("")}) {
            assertTrue(out.contains("Main class not specified!"), out);
            assertTrue(out.endsWith("exit=1"), out);
        }
    }

    @Test
    void updatesLibsOnlyWhenAsked() throws Exception {
        // The installed jar is empty, so MAIN can only be found once the update jar replaces it.
        jar(app.resolve("lib/app/app.jar"), false);
        jar(app.resolve("lib.app.update/app.jar"), true);
        String out = run(MAIN);
        assertTrue(out.contains("ClassNotFoundException") && out.endsWith("exit=1"), out);

        // With this JVM option the update is expected to be applied and then gone from the update
        // folder.
        out = run("-Dlog4j.configuration=none", MAIN);
        assertTrue(out.contains("Updated app.jar") && out.contains("args []"), out);
        assertFalse(Files.exists(app.resolve("lib.app.update/app.jar")));

        jar(app.resolve("lib.app.update/app.jar"), true);
        out = run(MAIN, "start");
        assertTrue(out.contains("Updated app.jar") && out.contains("args [start]"), out);

        // An update on another file system can't be renamed in: the installed jar stays.
        Path shm = Paths.get("/dev/shm");
        // Skips the rest unless /dev/shm exists on a different file store from the app folder.
        assumeTrue(Files.isDirectory(shm) && !Files.getFileStore(shm).equals(Files.getFileStore(app)));
        Path update = Files.createTempDirectory(shm, "lib.app.update");
        try {
            // Files.delete only succeeds here because the earlier update left this folder empty.
            Files.delete(app.resolve("lib.app.update"));
            Files.createSymbolicLink(app.resolve("lib.app.update"), update);
            // An empty update jar: if it were installed, MAIN would not load.
            jar(update.resolve("app.jar"), false);
            out = run(MAIN, "start");
            assertTrue(!out.contains("Updated") && out.contains("args [start]"), out);
        } finally {
            // /dev/shm is outside the TempDir, so this folder has to be removed by hand.
            Files.deleteIfExists(update.resolve("app.jar"));
            Files.delete(update);
        }
    }

    @Test
    void printsRuntimeInfoWhenAsked() throws Exception {
        copyMainClasses(app.resolve("classes"));
        String out = run("-Dboot.info=1", MAIN);
        assertTrue(out.contains("Java Runtime: ") && out.contains("  Heap sizes: "), out);
        assertTrue(out.indexOf("Heap sizes") < out.indexOf("args []"), out);
    }

    @Test
    void settingsBundleSetsPropertiesBehindCommandLine() throws Exception {
        copyMainClasses(app.resolve("classes"));
        // The bundle in classes/ sets both properties and turns runtime info on.
        Files.write(app.resolve("classes/app.properties"),
                "app.key=fromBundle\napp.both=fromBundle\nboot.info=1\n".getBytes("ISO-8859-1"));
        // app.both is also set on the command line, and that value must win over the bundle's.
        String out = run("-D" + Boot.BOOTSTRAP_BUNDLE + "=app", "-Dapp.both=fromCommand", MAIN);
        assertTrue(out.contains("props fromBundle fromCommand"), out);
        assertTrue(out.contains("Java Runtime: "), out);

        // A bundle that can't be found is not fatal: no properties are set and the exit status
        // stays 0.
        out = run("-D" + Boot.BOOTSTRAP_BUNDLE + "=missing", MAIN);
        assertTrue(out.contains("props null null") && out.endsWith("exit=0"), out);
    }

    @Test
    void exitCallsExitOfMainClass() throws Exception {
        copyMainClasses(app.resolve("classes"));
        String out = run(MAIN, "exit");
        assertTrue(out.contains("exit called"), out);

        // NoExit has no exit(), so Boot.exit must report NoSuchMethodException and still end with
        // status 0.
        out = run(AppMain.NoExit.class.getName());
        assertTrue(out.contains("NoSuchMethodException") && out.endsWith("exit=0"), out);
    }

    /**
     * Options starting with -D go to the JVM, the rest to Boot; returns the output and "exit=<status>".
     */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        // The child class path holds only Boot's and log4j's code locations; the app's classes
        // come from the app folder.
        command.add(location(Boot.class) + File.pathSeparator + location(LogManager.class));
        List<String> bootArgs = new ArrayList<String>();
        // Example: run("-Dboot.info=1", MAIN) gives java -cp ... -Dboot.info=1 Boot followed by
        // MAIN.
        for (String arg : args) {
            (arg.startsWith("-D") ? command : bootArgs).add(arg);
        }
        command.add(Boot.class.getName());
        command.addAll(bootArgs);
        // Working in the app folder lets Boot see the laid-out folders, and merging stderr puts
        // exception names into the output.
        Process process = new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full pipe.
        String out = new String(readAll(process.getInputStream()), "UTF-8");
        return out + "exit=" + process.waitFor();
    }

    private static String location(Class<?> clazz) throws Exception {
        // Going through toURI decodes escaped characters, such as spaces, in the path.
        return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static void copyMainClasses(Path classes) throws IOException {
        Path dir = Files.createDirectories(classes.resolve("ru/seltevo/common/bootstrap"));
        for (String name : MAIN_CLASS_FILES) {
            // The class file names resolve relative to AppMain's package, where the compiled files
            // sit.
            Files.write(dir.resolve(name), readAll(AppMain.class.getResourceAsStream(name)));
        }
    }

    private static void jar(Path file, boolean withMain) throws IOException {
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            // Without main the jar has no entries at all.
            for (String name : withMain ? MAIN_CLASS_FILES : new String[0]) {
                out.putNextEntry(new JarEntry("ru/seltevo/common/bootstrap/" + name));
                out.write(readAll(AppMain.class.getResourceAsStream(name)));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Takes ownership of the stream and closes it even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
