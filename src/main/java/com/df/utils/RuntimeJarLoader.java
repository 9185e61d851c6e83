package com.df.utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Makes the jars of a folder loadable through the class loader that loaded this class, where that loader is a
 * URLClassLoader that lets them be added (on Java 9 and later the application class loader is none).
 */
public class RuntimeJarLoader {

	public static void loadJarIndDir(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		ClassLoader loader = RuntimeJarLoader.class.getClassLoader();
		if (!(loader instanceof URLClassLoader)) {
			return;
		}
		try {
			Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".jar")) {
					addURL.invoke(loader, file.toURI().toURL());
				}
			}
		} catch (RuntimeException e) {
			// Java 9 and later refuse access to addURL: the caller's own URLClassLoader loads the jars then
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
