/*
 * Tests ZipUtil.unzip in two forms: a URL with an entry path that extracts one file or folder, and
 * path strings that extract a whole zip. Each test includes an entry that climbs out with "..",
 * then checks that nothing lands beside the output folder.
 */
package talmevio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static talmevio.TestFiles.text;
import static talmevio.TestFiles.write;
import static talmevio.TestFiles.zip;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

	@Test
	void unzipsOneFileOrFolderAndRefusesMissingOrEscapingEntries(@TempDir File dir)
			throws Exception {
		// Extracted from top/bad/ into out, the last entry would resolve to out/bad/../../x.txt,
		// which is dir/x.txt.
		URL zip = write(new File(dir, "a.zip"), zip("top/deep/f.txt", "F",
				"top/dir/x.txt", "X", "top/dir/sub/y.txt", "Y",
				"top/bad/ok.txt", "OK", "top/bad/../../x.txt", "OUT")).toURI().toURL();
		File out = new File(dir, "out");

		// A single file keeps only its last name, so top/deep/f.txt becomes out/f.txt.
		ZipUtil.unzip(zip, "top/deep/f.txt", out);
		assertEquals("F", text(new File(out, "f.txt")));
		// A folder keeps its own name, so top/dir/ becomes out/dir/.
		ZipUtil.unzip(zip, "top/dir/", out);
		assertEquals("X", text(new File(out, "dir/x.txt")));
		assertEquals("Y", text(new File(out, "dir/sub/y.txt")));

		// A trailing slash selects the folder case, which reports a different message.
		assertEquals("指定されたファイルはありません", assertThrows(RuntimeException.class,
				() -> ZipUtil.unzip(zip, "top/none.txt", out)).getMessage());
		assertEquals("指定されたディレクトリはありません", assertThrows(RuntimeException.class,
				() -> ZipUtil.unzip(zip, "top/none/", out)).getMessage());
		assertThrows(IOException.class, () -> ZipUtil.unzip(zip, "top/bad/", out));
		assertFalse(new File(dir, "x.txt").exists());
	}

	@Test
	void unzipsWholeZipButNoEntryOutsideTheFolder(@TempDir File dir) throws Exception {
		File zip = write(new File(dir, "w.zip"),
				zip("a.txt", "A", "d/b.txt", "B", "../x.txt", "OUT"));
		File out = new File(dir, "out");

		// The ../x.txt entry fails the call, but the entries before it are already written.
		assertThrows(RuntimeException.class,
				() -> ZipUtil.unzip(zip.getPath(), out.getPath() + File.separator));

		assertEquals("A", text(new File(out, "a.txt")));
		assertEquals("B", text(new File(out, "d/b.txt")));
		assertFalse(new File(dir, "x.txt").exists());

		// An empty outDir unpacks into the working directory.
		File top = new File("ZipUtilTest-top.txt");
		// The finally block deletes the extracted file so that it is not left in the working
		// directory.
		try {
			ZipUtil.unzip(write(new File(dir, "t.zip"), zip(top.getName(), "T")).getPath(), "");
			assertEquals("T", text(top));
		} finally {
			top.delete();
		}
	}
}
