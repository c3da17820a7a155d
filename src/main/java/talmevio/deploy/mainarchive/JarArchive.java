/*
 * Treats a jar as its own class-path root and hands resource names to ZipUtil unchanged, so they
 * are matched from the jar's top level.
 */
package talmevio.deploy.mainarchive;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipException;

import talmevio.util.ZipUtil;

public class JarArchive implements MainArchive {

	private URL url;

	public JarArchive(URL url){
		this.url = url;
	}
	public URL getClassPathURL() {
		return url;
	}

	@Override
	public void unpackResource(String resource, File outDir)
			throws ZipException, IOException {
		ZipUtil.unzip(url, resource, outDir);
	}
}
