package talmevio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import talmevio.deploy.SelfExecutor;

/**
 * Test helper: builds zips, compiles sources and runs java in a new process.
 */
public class TestFiles {

	/** The folder of the compiled main classes (target/classes). */
	public static File classes() throws Exception {
		// The path goes through toURI so that escaped characters such as spaces are decoded before
		// it becomes a File.
		return new File(SelfExecutor.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI());
	}

	/** A zip of entry name and content pairs, in that order; a content is a String or byte[]. */
	public static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		// Arguments come in name and content pairs. An odd count fails on entries[i + 1], and a
		// content that is neither String nor byte[] fails the cast.
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry((String) entries[i]));
			Object content = entries[i + 1];
			zos.write(content instanceof String ? ((String) content)
					.getBytes("UTF-8") : (byte[]) content);
			zos.closeEntry();
		}
		// Closing writes the zip's central directory. Bytes taken before this would not open as a
		// zip.
		zos.close();
		return bytes.toByteArray();
	}

	public static File write(File file, byte[] content) throws IOException {
		// The file must have a parent folder, because getParentFile returns null for a bare name.
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(content);
		fos.close();
		return file;
	}

	public static byte[] read(File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	public static String text(File file) throws IOException {
		return new String(read(file), "UTF-8");
	}

	/** Compiles class name and source pairs into dir and returns dir. */
	public static File compile(File dir, String... sources) throws IOException {
		List<String> args = new ArrayList<String>(Arrays.asList("-d", dir.getPath()));
		for (int i = 0; i < sources.length; i += 2) {
			// A class name such as liba.A becomes dir/liba/A.java, so the sources and the classes
			// javac writes with -d both end up under dir.
			File source = new File(dir, sources[i].replace('.', '/') + ".java");
			write(source, sources[i + 1].getBytes("UTF-8"));
			args.add(source.getPath());
		}
		// Null streams make javac use System.in, out and err. A nonzero result means at least one
		// source failed.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null,
				args.toArray(new String[args.size()])) != 0) {
			throw new IOException("javac failed");
		}
		return dir;
	}

	/** Runs java with args in dir; returns what it printed on stdout and stderr. */
	public static String java(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// The child runs on the same Java installation as the tests.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// UTF-8 output matches text(), which reads the log as UTF-8, so Japanese messages compare
		// correctly.
		command.add("-Dfile.encoding=UTF-8");
		command.addAll(Arrays.asList(args));
		File log = File.createTempFile("java", ".log");
		log.deleteOnExit();
		// Stderr is merged into the log. The exit code is ignored, so callers check only the
		// printed text.
		new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start().waitFor();
		return text(log);
	}
}
