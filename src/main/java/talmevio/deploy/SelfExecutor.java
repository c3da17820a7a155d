/*
 * Reads config.txt from its own class path, copies the main archive and the listed libraries into
 * a folder named after the running jar, unpacks the listed resources into the working directory,
 * and then starts the configured main class through a new URLClassLoader. run drives the whole
 * sequence. loadPreference must fill the fields first, because every later step reads them. The
 * class path is built in order: the main archive's class-path URL first, then each copied library.
 */
package talmevio.deploy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import talmevio.deploy.mainarchive.EclipseProjectZipFile;
import talmevio.deploy.mainarchive.JarArchive;
import talmevio.deploy.mainarchive.MainArchive;

public class SelfExecutor {

	public static void main(String[] args) {
		new SelfExecutor().run();
	}
	/**
	 * Class-path URL of the archive named by the mainArchive key; it is null when that resource
	 * cannot be found.
	 */
	private URL mainArchive;
	private String mainClass;
	/**
	 * Defaults to an empty array, so a blank mainClassArgs value starts the program with no
	 * arguments.
	 */
	private String[] mainMethodArgs = {};
	/**
	 * Resource names from resourceDirs, split on ';'. Each one is passed to
	 * MainArchive.unpackResource, where a trailing '/' selects a whole directory.
	 */
	private String[] resources;
	/**
	 * Library URLs that resolved on the class path; names that could not be found have already
	 * been dropped.
	 */
	private URL[] libraries;

	private void run() {
		loadPreference();

		List<URL> classPaths = new ArrayList<URL>();
		File jarOutDir = getOutDir();
		// mkdir creates only the last path level and ignores an existing folder, so a rerun copies
		// over the earlier files.
		jarOutDir.mkdir();
		try {
			System.out.println("メインアーカイブコピー: " + mainArchive);
			URL archiveURL = copyJar(mainArchive, jarOutDir);
			// Built from the copied file, not the original resource, so the archive read later is
			// a plain file on disk.
			MainArchive mainArchive = createMainArchive(archiveURL);
			classPaths.add(mainArchive.getClassPathURL());

			for (URL library : libraries) {
				System.out.println("ライブラリコピー: " + library);
				URL jarURL = copyJar(library, jarOutDir);
				classPaths.add(jarURL);
			}

			for (String resource : resources) {
				System.out.println("リソース解凍: " + resource);
				// The empty File path is treated by ZipUtil as "no directory", so resources land
				// relative to the working directory.
				mainArchive.unpackResource(resource, new File(""));
			}

			System.out.println("MainClass=" + mainClass);
			System.out.println("classPaths=" + classPaths);
			execute(classPaths, mainClass, mainMethodArgs);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * [対象URL]をファイルにコピーする
	 * 
	 * @param jar
	 * @param outDir
	 * @throws IOException
	 */
	private URL copyJar(URL jar, File outDir) throws IOException {
		// The target name is the tail of the URL string from its last '/'.
		File out = new File(outDir.getPath() + File.separator + getName(jar));
		copyFile(jar, out);
		return out.toURI().toURL();
	}

	/**
	 * Streams in 1024-byte chunks; the nested finally blocks close the output and then the input
	 * even when a read or write fails.
	 */
	private static void copyFile(URL in, File out) throws IOException {
		InputStream is = in.openStream();
		try {
			OutputStream os = new FileOutputStream(out);
			try {
				int size = 0;
				byte[] buf = new byte[1024];
				while ((size = is.read(buf)) != -1) {
					os.write(buf, 0, size);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	public String getName(URL url) {
		String name = url.toString();
		return name.substring(name.lastIndexOf("/"));
	}

	private MainArchive createMainArchive(URL archive) {
		String jarName = archive.getFile();
		// Takes the text after the last '.' of the URL path, case-sensitively: "/out/app.jar"
		// gives "jar", and "APP.JAR" falls through to the exception.
		String extension = jarName.substring(jarName.lastIndexOf(".") + 1);
		if (extension.equals("jar")) {
			return new JarArchive(archive);
		} else if (extension.equals("zip")) {
			try {
				return new EclipseProjectZipFile(archive);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("archive is not jar or zip: " + archive);
	}

	private File getOutDir() {
		String jarPath = System.getProperty("java.class.path");
		// For a class path of "dist/deploy.jar" the name is "deploy.jar", and replaceAll removes
		// every ".jar" to give the folder "deploy". Any other class path uses "temp/".
		String jarName = new File(jarPath).getName();
		if (jarName.endsWith(".jar")) {
			return new File(jarName.replaceAll("\\.jar", ""));
		}
		return new File("temp/");
	}

	public static void execute(List<URL> classPaths, String entryClassName,
			String[] programArgs) {

		try {
			URL[] urls = new URL[classPaths.size()];
			classPaths.toArray(urls);
			// The context class loader is the parent, so classes it can already load are delegated
			// to it.
			ClassLoader classLoader = new URLClassLoader(urls, Thread
					.currentThread().getContextClassLoader());
			Class entryClass = classLoader.loadClass(entryClassName);
			Method main = entryClass.getMethod("main", String[].class);
			// The String[] is wrapped in an Object[] so invoke passes it as the single main
			// parameter instead of spreading it as varargs. main is static, hence the null target.
			main.invoke(null, new Object[] { programArgs });
		} catch (ClassNotFoundException e) {
			System.out.println("mainクラスが見つかりません: " + entryClassName);
			e.printStackTrace();
		} catch (SecurityException e) {
			System.out.println("mainメソッドが見つかりません: " + entryClassName);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			System.out.println("mainメソッドが見つかりません: " + entryClassName);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void loadPreference() {
		String preferenceFileName = "config.txt";
		try {
			Properties properties = new Properties();
			// config.txt is looked up with SelfExecutor's class loader, so it must sit at the
			// class-path root.
			InputStream in = getResource(preferenceFileName).openStream();
			properties.load(in);
			in.close();
			String mainArchiveName = (String) properties.get("mainArchive");
			String mainClass = (String) properties.get("mainClass");
			String mainMethodArgs = (String) properties.get("mainClassArgs");
			String resourceDirs = (String) properties.get("resourceDirs");
			String libraries = (String) properties.get("libraries");
			this.mainArchive = getResource(mainArchiveName);
			this.mainClass = mainClass;
			// mainClassArgs entries are " "-separated; an empty value yields no arguments instead
			// of one empty string.
			if (!mainMethodArgs.isEmpty()) {
				this.mainMethodArgs = mainMethodArgs.split(" ");
			}
			if (!resourceDirs.isEmpty()) {
				this.resources = resourceDirs.split(";");
			} else {
				this.resources = new String[] {};
			}
			// Names that do not resolve are removed silently by getResourceURL.
			this.libraries = getResourceURL(libraries.split(";"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keeps the input order, but the result can be shorter than names when some lookups return
	 * null.
	 */
	private URL[] getResourceURL(String[] names) {
		List<URL> urls = new ArrayList<URL>();
		for (String name : names) {
			URL url = getResource(name);
			if (url != null) {
				urls.add(url);
			}
		}
		URL[] urlArray = new URL[urls.size()];
		urls.toArray(urlArray);
		return urlArray;
	}

	private static URL getResource(String file) {
		// ClassLoader.getResource takes names relative to the class-path root, with no leading
		// '/'.
		return SelfExecutor.class.getClassLoader().getResource(file);
	}
}
