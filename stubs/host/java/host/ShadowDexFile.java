/*
 * Instead of reading a dex file, entries() walks the directory four levels above
 * BuildConfig.class. It throws IllegalStateException when the classes sit in a jar.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Host stand-in: on a device DexFile lists the classes of the app's package; Robolectric has no dex, so
 * this lists the app's compiled classes instead (Sugar ORM finds its record classes through it).
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        URL buildConfig = ClassLoader.getSystemResource("com/ixtatia/mobile/BuildConfig.class");
        try {
            File root = new File(buildConfig.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
            collect(root, "", names);
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IllegalStateException("The app's classes are not in a directory: " + buildConfig, e);
        }
        return Collections.enumeration(names);
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + ".", names);
            } else if (file.getName().endsWith(".class")) {
                names.add(prefix + file.getName().substring(0, file.getName().length() - ".class".length()));
            }
        }
    }
}
