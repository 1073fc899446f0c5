package ru.seltevo.common.bootstrap;

import java.util.Arrays;

/**
 * Main class that BootTest copies into a temporary app folder; it prints what it was started with.
 */
public class AppMain {

    public static void main(String[] args) {
        System.out.println("args " + Arrays.toString(args));
        // Prints two booleans: loaded by BootstrapClassLoader, and context loader set to that same
        // loader.
        System.out.println("loader " + (AppMain.class.getClassLoader() instanceof BootstrapClassLoader) + " "
                           + (Thread.currentThread().getContextClassLoader() == AppMain.class.getClassLoader()));
        System.out.println("props " + System.getProperty("app.key") + " " + System.getProperty("app.both"));
        if (args.length > 0 && "exit".equals(args[0])) {
            Boot.exit();
        }
    }

    /**
     * Boot.exit() calls this on the main class; the test looks for its output.
     */
    public static void exit() {
        System.out.println("exit called");
    }

    /**
     * A main class without exit().
     */
    public static class NoExit {

        public static void main(String[] args) {
            Boot.exit();
        }
    }
}
