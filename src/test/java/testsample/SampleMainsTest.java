/*
 * Runs sample main classes in a child JVM and checks their output.
 */
package testsample;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talmevio.TestFiles;

class SampleMainsTest {

	@Test
	void allResourceAccessTestListsLibFolderOnClassPath(@TempDir File dir) throws Exception {
		// Putting dir on the class path makes lib a folder found through the class path; both
		// empty files must appear with full paths.
		File lib = new File(dir, "lib");
		TestFiles.write(new File(lib, "one.txt"), new byte[0]);
		TestFiles.write(new File(lib, "two.txt"), new byte[0]);
		String out = TestFiles.java(dir, "-cp", TestFiles.classes() + File.pathSeparator + dir,
				"testsample.AllResourceAccessTest");
		assertTrue(out.contains(new File(lib, "one.txt").getPath()), out);
		assertTrue(out.contains(new File(lib, "two.txt").getPath()), out);
	}

	@Test
	void splitTestPrintsOneEmptyItem(@TempDir File dir) throws Exception {
		// Only the classes folder is on the class path here.
		String out = TestFiles.java(dir, "-cp", TestFiles.classes().getPath(), "testsample.SplitTest");
		assertTrue(out.contains("item=[]\n"), out);
	}
}
