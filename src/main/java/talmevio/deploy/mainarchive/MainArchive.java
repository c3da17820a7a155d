/*
 * Represents a runnable archive that supplies one class-path URL and extracts named resources from
 * itself into a given directory.
 */
package talmevio.deploy.mainarchive;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipException;

public interface MainArchive {

	public void unpackResource(String resource, File outDir) throws ZipException, IOException;
	
	public URL getClassPathURL();
	
}
