/*
 * A URLClassLoader whose search path is built before the superclass constructor runs. The path
 * combines the jars found under a folder (including its direct subfolders) with extra URLs. Any
 * URL the system class loader already lists is dropped, so jars from the launch classpath are not
 * added a second time.
 */
package ru.seltevo.common.bootstrap;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BootstrapClassLoader extends URLClassLoader {

    private static final FileFilter jarFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // The match is case-sensitive, so "X.JAR" is not accepted.
            return (pathname.isFile() && pathname.getName().endsWith(".jar"));
        }
    };
    private static final FileFilter folderFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    public BootstrapClassLoader(String path, URL[] urls, ClassLoader parent) {
        super(getURLsForLoad(path, urls), parent);

    }

    /**
     * A HashSet removes duplicates, but it also means the search order of the URLs is not the
     * order they were given in. When the system loader is not a URLClassLoader, nothing is
     * filtered out.
     */
    private static URL[] getURLsForLoad(String path, URL[] urls) {

        URL[] jars = getJars(new File(path), true);
        Set<URL> urlList = new HashSet<URL>();

        //not load jars from system classpath
        Set<URL> loaded = new HashSet<URL>();
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (system instanceof URLClassLoader) {
            URLClassLoader l = (URLClassLoader) system;
            loaded.addAll(Arrays.asList(l.getURLs()));
        }

        for (int i = 0; i < jars.length; i++) {
            if (!loaded.contains(jars[i])) {
                urlList.add(jars[i]);
            }
        }

        for (int i = 0; i < urls.length; i++) {
            if (!loaded.contains(urls[i])) {
                urlList.add(urls[i]);
            }
        }

        URL[] all = new URL[urlList.size()];
        all = urlList.toArray(all);
        return all;
    }

    /**
     * Adds the jars of the direct subfolders of currentPath, not of deeper ones.
     */
    private static void addJarsOfSubfolders(final List<File> jars, final File currentPath) {
        for (final File path : currentPath.listFiles(folderFilter)) {
            Collections.addAll(jars, path.listFiles(jarFilter));
        }
    }

    /**
     * A path that is itself a jar yields just that URL. A directory yields its jars, plus, when
     * withInnerFolders is set, the jars one level down: for lib/a.jar, lib/app/b.jar and
     * lib/app/x/c.jar, only a and b are returned. Any other path throws. Files whose URL can't be
     * formed are printed and skipped.
     */
    public static URL[] getJars(final File path, final boolean withInnerFolders) {
        if (jarFilter.accept(path)) {
            try {
                return new URL[]{path.toURI().toURL()};
            } catch (final MalformedURLException e) {
                e.printStackTrace();
                return new URL[]{};
            }
        }
        if (path.isDirectory()) {
            final List<File> jars = new ArrayList<File>();
            Collections.addAll(jars, path.listFiles(jarFilter));
            if (withInnerFolders) {
                addJarsOfSubfolders(jars, path);
            }
            final List<URL> urlList = new ArrayList<URL>();
            for (final File f : jars) {
                try {
                    urlList.add(f.toURI().toURL());
                } catch (final MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            final URL[] urls = new URL[urlList.size()];
            return urlList.toArray(urls);
        }
        throw new IllegalArgumentException("Unknown path to jars!");
    }

}
