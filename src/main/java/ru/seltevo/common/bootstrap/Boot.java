/*
 * Starts an application inside a dedicated class loader, then calls the named class's static main
 * through reflection. boot runs the steps in order: an optional library update, then init, which
 * builds the loader from "lib" and "classes" and removes the main class name from the arguments.
 * After that it optionally copies resource-bundle defaults into system properties, optionally
 * prints runtime info, and finally invokes main. The instance created by main is kept in a static
 * field, so exit() can later call the application's static exit method through the same loader.
 * Any startup failure prints the stack trace, shuts down log4j and exits with status 1.
 */
package ru.seltevo.common.bootstrap;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;

/**
 * Bootstrap loader for applications.
 */
public class Boot {

    public final static String PREFIX = "ru.seltevo.common.bootstrap.";

    public final static String ADMIN_PORT = PREFIX + "adminPort";
    /**
     * Name of the system property that, when set, names a resource bundle whose entries boot
     * copies into system properties as defaults.
     */
    public final static String BOOTSTRAP_BUNDLE = PREFIX + "bootstrapBundle";

    /**
     * Set only by main and read by exit, so exit needs main to have run first.
     */
    protected static Boot bootstrap;
    protected String mainClass;
    protected ClassLoader classLoader;

    /**
     * The loader searches the jars in "lib" and its direct subfolders, plus the "classes"
     * directory, with the current context loader as parent. If "lib" is missing, getJars throws
     * IllegalArgumentException. The context loader is replaced before the arguments are checked.
     * For example, ["app.Main", "start"] sets mainClass to "app.Main" and returns ["start"]. An
     * empty array, or a null or empty first element, throws.
     */
    protected String[] init(String[] args) throws SecurityException, IllegalArgumentException, MalformedURLException {

        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = new BootstrapClassLoader("lib", new URL[]{ new File("classes").toURI().toURL()}, parent);
        Thread.currentThread().setContextClassLoader(loader);

        if ((args.length > 0) && (args[0] != null) && (args[0].length() != 0)) {
            mainClass = args[0];
            classLoader = loader;
            return Arrays.copyOfRange(args, 1, args.length);
        }

        throw new IllegalArgumentException("Main class not specified!");
    }

    /**
     * Moves every file from the update directory into lib/app, replacing a same-named jar. Runs
     * only when both folders exist with the needed access. The replaced jar is first renamed to
     * "*.old" and put back if the new file can't be moved in.
     */
    private void updateLibs(){
        File currentLib = new File(Boot.LIB_APP_DIR);
        File libUpdate = new File(Boot.LIB_APP_UPDATE_DIR);
        if(libUpdate.exists() && libUpdate.canRead() && currentLib.exists() && currentLib.canWrite()){
            for(File file : libUpdate.listFiles()){
                // The target keeps the update file's name: lib.app.update/core.jar goes to
                // lib/app/core.jar, and the old one is backed up as lib/app/core.jar.old.
                String existsLibName = currentLib.getAbsolutePath() + File.separator + file.getName();
                File existsLib = new File(existsLibName);
                File oldLib = new File(existsLibName + ".old");
                if(existsLib.exists()){
                    existsLib.renameTo(oldLib);
                }
                if(file.renameTo(new File(existsLibName))){
                    oldLib.delete();
                    System.out.println("Updated " + file.getName());
                } else {
                    oldLib.renameTo(existsLib);
                }
            }
        }
    }

    /**
     * Heap figures are bytes divided by 1024, so 268435456 bytes prints as 262144k.
     */
    private void print() {

        StringBuilder buffer = new StringBuilder();
        buffer.append(System.getProperty("java.vendor"));
        buffer.append(" ");
        buffer.append(System.getProperty("java.vm.name"));
        buffer.append(" [");
        buffer.append(System.getProperty("java.version"));
        buffer.append("] ");
        buffer.append(System.getProperty("java.home"));
        System.out.println("Java Runtime: " + buffer.toString());

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        if (runtimeMXBean != null) {
            System.out.println("  Runtime name: " + runtimeMXBean.getName());
        }

        System.out.println("  Java endorsed dirs: " + System.getProperty("java.endorsed.dirs"));
        System.out.println("  OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ["
                                       + System.getProperty("os.arch") + "], file.encoding: " + System.getProperty("file.encoding") + ", user.name: "
                                       + System.getProperty("user.name"));

        buffer = new StringBuilder();
        buffer.append("current=");
        buffer.append(Runtime.getRuntime().totalMemory() / 1024);
        buffer.append("k  free=");
        buffer.append(Runtime.getRuntime().freeMemory() / 1024);
        buffer.append("k  max=");
        buffer.append(Runtime.getRuntime().maxMemory() / 1024);
        buffer.append("k");
        System.out.println("  Heap sizes: " + buffer.toString());
    }

    protected void boot(String[] args) throws ClassNotFoundException, SecurityException,
            NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, MalformedURLException {
        // Runs before init builds the class loader, so jars moved into lib/app (a direct subfolder
        // of lib) are already in place when the loader lists them. args[1] is the application's
        // first argument, because args[0] is still the main class name here.
        if(System.getProperty("log4j.configuration") != null || (args.length > 1 && ("start".equals(args[1]) || "-estart".equals(args[1])))){
            updateLibs();
        }
        args = init(args);
        String bundleName = System.getProperty(BOOTSTRAP_BUNDLE);
        if (bundleName != null) {
            // Loaded through the new loader, so the bundle may sit in "classes" or in any of the
            // jars.
            loadProperies(classLoader, bundleName);
        }

        // An unset boot.info counts as "0", so the printout appears only when the property is set
        // to another value.
        if (!"0".equals(System.getProperty("boot.info", "0"))) {
            print();
        }

        Class<?> clazz = Class.forName(mainClass, true, classLoader);
        Method main = clazz.getMethod("main", new Class[]{String[].class});
        // The array is wrapped in Object[] so it is passed as main's single parameter rather than
        // spread as varargs.
        main.invoke(null, new Object[]{args});
    }

    /**
     * Resolves the same class through the same loader and calls its public static no-argument
     * exit. Any failure, including a missing method, is printed and yields false.
     */
    protected boolean exitImpl() {

        try {
            Class<?> clazz = Class.forName(mainClass, true, classLoader);
            Method exit = clazz.getMethod("exit");
            exit.invoke(null);

            return true;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }

    protected void loadProperies(ClassLoader loader, String bundleName) {

        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
            Enumeration<String> keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = bundle.getString(key);
                // Keys already present as system properties are never overwritten, so values given
                // with -D win over the bundle. Null and blank values are skipped.
                if (!System.getProperties().containsKey(key) && (value != null) && (value.trim().length() > 0)) {
                    System.setProperty(key, value);
                }
            }
        } catch (Exception e) {

        }
    }

    public static final String LIB_APP_DIR = "lib/app";

    public static final String LIB_APP_UPDATE_DIR = "lib.app.update";

    public static void main(String[] args) {

        try {
            bootstrap = new Boot();
            bootstrap.boot(args);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.shutdown();
            System.exit(1);
        }
    }

    public static void exit() {

        bootstrap.exitImpl();
    }
}
