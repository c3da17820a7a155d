/*
 * Extracts zip contents to disk: either the whole archive into a path prefix, or a single named
 * file or directory read from a URL. Every write target built from an entry name first passes
 * checkInside, which compares canonical paths against the intended base directory. Both URL
 * variants stream the archive once, copy data in 1024-byte chunks, and throw a RuntimeException
 * when the requested entry never appears.
 */
package talmevio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	public static void unzip(String zipFile, String outDir) {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			// outDir is a plain string prefix. With "build/x-", an entry "a.txt" is written to
			// "build/x-a.txt", so the base used by the check moves up to the parent folder
			// "build".
			File baseDir = new File(outDir.isEmpty() ? "." : outDir);
			if (!outDir.isEmpty() && !outDir.endsWith("/")
					&& !outDir.endsWith(File.separator)) {
				baseDir = baseDir.getAbsoluteFile().getParentFile();
			}
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				String fileName = outDir + entry.getName();
				// Runs before any directory is created or any file is opened, so an entry whose
				// name resolves outside baseDir stops extraction with an IOException.
				checkInside(baseDir, new File(fileName), entry.getName());

				if (!entry.isDirectory()) {
					File file = new File(fileName);
					File parent = file.getAbsoluteFile().getParentFile();
					parent.mkdirs();
					FileOutputStream fos = new FileOutputStream(fileName);
					int size = 0;
					byte[] buf = new byte[1024];

					while ((size = zis.read(buf)) != -1) {
						fos.write(buf, 0, size);
					}
					fos.close();

				} else {
					File file = new File(fileName);
					file.mkdirs();
				}
				zis.closeEntry();
			}
			zis.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unzip File and Directory
	 * 
	 * @param zipFile
	 *            zipファイルのURL
	 * @param entryName
	 *            取り出したいzipエントリ名(ファイル or ディレクトリ)
	 * @param outDir
	 * @throws IOException
	 */
	public static void unzip(URL zipFile, String entryName, File outDir)
			throws IOException {

		// A trailing '/' in entryName selects directory extraction, so "bin" and "bin/" are
		// handled differently.
		if (entryName.endsWith("/")) {
			unzipDirectory(zipFile, entryName, outDir);
		} else {
			unzipFile(zipFile, entryName, outDir);
		}
	}

	public static void unzipFile(URL zipFile, String entryName, File outDir)
			throws IOException {
		outDir.mkdirs();
		String outFileName = null;
		// Only the entry's last name is kept: "p/bin/A.class" with outDir "temp" is written to
		// "temp/A.class", and with an empty outDir it goes to "A.class" in the working directory.
		if (outDir.getPath().isEmpty()) {
			outFileName = new File(entryName).getName();
		} else {
			outFileName = outDir + File.separator
					+ new File(entryName).getName();
		}

		ZipInputStream zis = new ZipInputStream(zipFile.openStream());
		ZipEntry entry = null;
		while ((entry = zis.getNextEntry()) != null) {
			// Needs an exact name match, so the first matching entry is written and the method
			// returns at once.
			if (entry.getName().equals(entryName)) {
				FileOutputStream fos = new FileOutputStream(outFileName);
				int size = 0;
				byte[] buf = new byte[1024];
				while ((size = zis.read(buf)) != -1) {
					fos.write(buf, 0, size);
				}
				fos.close();
				zis.closeEntry();
				zis.close();
				return;
			} else {
				zis.closeEntry();
			}
		}
		zis.close();
		// Reached only after every entry has been scanned without a match.
		throw new RuntimeException("指定されたファイルはありません");
	}

	public static void unzipDirectory(URL zipFile, String entryDirName,
			File outDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(zipFile.openStream());

		/* 出力先のディレクトリ名を求める */
		String outDirName = null;
		if (outDir.getPath().isEmpty()) {
			// The extracted folder keeps only the last level of entryDirName: "Yumetsuku/bin/"
			// with outDir "temp" becomes "temp/bin/".
			outDirName = new File(entryDirName).getName() + "/";
		} else {
			outDirName = outDir + File.separator
					+ new File(entryDirName).getName() + "/";
		}

		ZipEntry entry = null;
		boolean existsEntry = false;
		while ((entry = zis.getNextEntry()) != null) {
			String entryName = entry.getName();
			// This is a plain prefix test, so the directory entry itself matches too. It maps to
			// outDirName and is created as a directory.
			if (entryName.startsWith(entryDirName)) {
				existsEntry = true;
				String outFileName = null;
				try {
					// Strips the requested prefix: "Yumetsuku/bin/a/B.class" becomes
					// "temp/bin/a/B.class".
					outFileName = outDirName
							+ entryName.substring(entryDirName.length());
				} catch (IndexOutOfBoundsException e) {
					outFileName = outDirName;
				}
				checkInside(new File(outDirName), new File(outFileName),
						entryName);

				if (!entry.isDirectory()) {

					File file = new File(outFileName);
					File parent = new File(file.getParent());
					parent.mkdirs();


					FileOutputStream fos = new FileOutputStream(outFileName);
					int size = 0;
					byte[] buf = new byte[1024];
					while ((size = zis.read(buf)) != -1) {
						fos.write(buf, 0, size);
					}
					fos.close();
				} else {
					File file = new File(outFileName);
					file.mkdirs();
				}
			}
			zis.closeEntry();
		}
		zis.close();

		// Entries are still written when a match exists. The exception is thrown only if no entry
		// began with entryDirName.
		if (!existsEntry) {
			throw new RuntimeException("指定されたディレクトリはありません");
		}
	}

	private static void checkInside(File baseDir, File file, String entryName)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Adds a separator so that the prefix test cannot accept a sibling such as "/out2" for the
		// base "/out". The base path itself is allowed.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("zip entry is outside of the output directory: "
					+ entryName);
		}
	}

	public static void main(String[] args) {
		// Looks up the archive on the class path, then runs a single-file extraction into the
		// working directory and a directory extraction into "temp".
		URL zip = ZipUtil.class.getClassLoader().getResource("yumetsuku.zip");

		try {
			unzip(zip, "Yumetsuku/bin/yumetsuku/AbstractGameCharacter.class",
					new File(""));

			unzip(zip, "Yumetsuku/bin/", new File("temp"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
