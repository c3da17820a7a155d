/*
 * Treats a zipped Eclipse project as the main archive. The project name is the top-level folder of
 * the zip's first entry. Both the class path and resource paths are resolved under that folder.
 * Classes are read straight from the project's bin folder through a jar: URL, without extracting
 * them.
 */
package talmevio.deploy.mainarchive;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import talmevio.util.ZipUtil;

/**
 * Eclipseプロジェクトをzipファイル化して、実行できるようにするMainにするやつ。
 * 
 */
public class EclipseProjectZipFile implements MainArchive {

	private URL url = null;
	/**
	 * Set once by initialize and used as the path prefix in both unpackResource and
	 * getClassPathURL.
	 */
	private String projectName;

	/**
	 * 
	 * @param url
	 *            MainArchive Zipファイル
	 * @throws IOException
	 */
	public EclipseProjectZipFile(URL url) throws IOException {
		this.url = url;
		initialize();
	}

	private void initialize() throws IOException {
		try {
			ZipFile zipFile = new ZipFile(new File(url.toURI()));

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			// Only the first entry is inspected; the code takes every entry to share the same top
			// folder.
			ZipEntry firstEntry = entries.nextElement();
			File entry = new File(firstEntry.getName());
			File rootFile = entry;
			// 一番先頭に階層のDirectoryを取得
			while ((entry = entry.getParentFile()) != null) {
				rootFile = entry;
			}
			// 一番上層のDirectoryがProjectName
			projectName = rootFile.getName();

			zipFile.close();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/*
	 * zipファイルを解凍し、引数の resource 名のファイル/ディレクトリのみを保存する
	 */
	@Override
	public void unpackResource(String resource, File outDir)
			throws ZipException, IOException {
		// Resource names are relative to the project, so "res/" becomes "Proj/res/", and the
		// trailing '/' still selects directory extraction.
		String projectRelResource = projectName + "/" + resource;
		ZipUtil.unzip(url, projectRelResource, outDir);
	}

	public URL getClassPathURL() {
		try {
			// For file:/x/p.zip and project "Proj" this gives jar:file:/x/p.zip!/Proj/bin/. The
			// trailing '/' makes URLClassLoader treat it as a directory.
			return new URL("jar:" + url + "!/" + projectName + "/bin/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
