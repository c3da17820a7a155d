/*
 * Tests the launcher end to end: each test packs the compiled main classes, a config.txt and user
 * archives into tool.jar, runs it with java -jar in an empty folder, and checks the printed output
 * and the files left behind. Small classes are first compiled with TestFiles.compile. Their class
 * files are then repacked into an app jar, library jars or a project zip, so the launcher sees
 * archives built the way a user would build them.
 */
package talmevio.deploy;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static talmevio.TestFiles.compile;
import static talmevio.TestFiles.read;
import static talmevio.TestFiles.write;
import static talmevio.TestFiles.zip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talmevio.TestFiles;

/**
 * Packs a launcher jar as a user does and runs it with java -jar in an empty working directory.
 */
class SelfExecutorTest {

	/** A main class that prints its arguments and the resources it reads from the working directory. */
	private static String mainSource(String packageName, String libraryCalls) {
		// The generated main reads note.txt and res/sub/b.txt by relative path, so its last two
		// lines print only if the launcher makes those resources reachable from the child
		// process's working directory.
		return "package " + packageName + ";\n"
				+ "import java.nio.file.*;\n"
				+ "public class Main {\n"
				+ "	public static void main(String[] args) throws Exception {\n"
				+ "		System.out.println(\"args=\" + args.length + \" \" + java.util.Arrays.asList(args) + \" libs=\" + " + libraryCalls + ");\n"
				+ "		System.out.println(\"note=\" + new String(Files.readAllBytes(Paths.get(\"note.txt\"))));\n"
				+ "		System.out.println(\"res=\" + new String(Files.readAllBytes(Paths.get(\"res/sub/b.txt\"))));\n"
				+ "	}\n"
				+ "}\n";
	}

	/** Packs tool.jar from the main classes, config.txt and the given entries; runs it in dir/run. */
	private static String launch(File dir, String config, Object... entries) throws Exception {
		// The manifest is the first pair and names SelfExecutor as Main-Class; config.txt sits at
		// the jar root.
		List<Object> jar = new ArrayList<Object>(Arrays.asList(
				"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: talmevio.deploy.SelfExecutor\n",
				"config.txt", config));
		// The empty prefix makes each entry name the path relative to the classes folder, for
		// example talmevio/deploy/SelfExecutor.class.
		addClasses(jar, TestFiles.classes(), "");
		// The extra entries must be name and content pairs, because zip reads the list two items
		// at a time.
		jar.addAll(Arrays.asList(entries));
		File launcher = write(new File(dir, "tool.jar"), zip(jar.toArray()));
		// The run folder is created empty, so any file found there afterwards was written by the
		// launcher.
		File run = new File(dir, "run");
		run.mkdir();
		return TestFiles.java(run, "-jar", launcher.getAbsolutePath());
	}

	/**
	 * Recurses through the folder, building a slash path such as talmevio/deploy/ for each level;
	 * the zip does not depend on the order of listFiles.
	 */
	private static void addClasses(List<Object> jar, File folder, String prefix) throws Exception {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				addClasses(jar, file, prefix + file.getName() + "/");
			} else {
				jar.add(prefix + file.getName());
				jar.add(read(file));
			}
		}
	}

	@Test
	void jarArchiveRunsWithArgumentsLibrariesAndResources(@TempDir File dir) throws Exception {
		File classes = compile(new File(dir, "build"),
				"liba.A", "package liba; public class A { public static String name() { return \"A\"; } }",
				"libb.B", "package libb; public class B { public static String name() { return \"B\"; } }",
				"app.Main", mainSource("app", "liba.A.name() + libb.B.name()"));
		// resourceDirs lists a file and a folder separated by ';', with a trailing slash on the
		// folder; libraries name entries inside tool.jar.
		String out = launch(dir,
				"mainArchive=app.jar\nmainClass=app.Main\nmainClassArgs=one two\n"
						+ "resourceDirs=note.txt;res/\nlibraries=lib/a.jar;lib/b.jar\n",
				"app.jar", zip("app/Main.class", read(new File(classes, "app/Main.class")),
						"note.txt", "NOTE", "res/sub/b.txt", "BBB"),
				"lib/a.jar", zip("liba/A.class", read(new File(classes, "liba/A.class"))),
				"lib/b.jar", zip("libb/B.class", read(new File(classes, "libb/B.class"))));

		// "one two" must arrive as two arguments, and libs=AB shows that both library jars were on
		// the class path.
		assertTrue(out.contains("args=2 [one, two] libs=AB\nnote=NOTE\nres=BBB\n"), out);
		// The libraries are expected under run/tool by file name alone, without their lib/ prefix.
		for (String copy : new String[] { "app.jar", "a.jar", "b.jar" }) {
			assertTrue(new File(dir, "run/tool/" + copy).isFile(), copy);
		}
	}

	@Test
	void eclipseProjectZipRunsFromBinWithResourcesFromProjectFolder(@TempDir File dir)
			throws Exception {
		// The libs expression is an empty string literal, so the output reads "libs=" with nothing
		// after it.
		File classes = compile(new File(dir, "build"), "proj.Main", mainSource("proj", "\"\""));
		// Classes sit under PROJ/bin and resources under PROJ itself, so the run must take classes
		// from bin and resources from the project folder.
		String out = launch(dir,
				"mainArchive=PROJ.zip\nmainClass=proj.Main\nmainClassArgs=\n"
						+ "resourceDirs=note.txt;res/\nlibraries=\n",
				"PROJ.zip", zip("PROJ/bin/proj/Main.class", read(new File(classes, "proj/Main.class")),
						"PROJ/note.txt", "NOTE", "PROJ/res/sub/b.txt", "BBB"));

		assertTrue(out.contains("args=0 [] libs=\nnote=NOTE\nres=BBB\n"), out);
		assertTrue(new File(dir, "run/tool/PROJ.zip").isFile());
	}

	@Test
	void missingMainClassAndUnknownArchiveAreReported(@TempDir File dir) throws Exception {
		String config = "mainClass=no.Such\nmainClassArgs=\nresourceDirs=\nlibraries=\n";
		// Each launch gets its own subfolder so the two tool.jar files and run folders stay apart.
		String out = launch(new File(dir, "class"), "mainArchive=app.jar\n" + config,
				"app.jar", zip("note.txt", "NOTE"));
		assertTrue(out.contains("mainクラスが見つかりません: no.Such"), out);

		// The content is a valid zip; only the .txt name should cause the rejection.
		out = launch(new File(dir, "extension"), "mainArchive=app.txt\n" + config,
				"app.txt", zip("note.txt", "NOTE"));
		assertTrue(out.contains("archive is not jar or zip"), out);
	}
}
