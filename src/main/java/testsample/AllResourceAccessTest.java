/*
 * Lists every entry of the directory found on the classpath as resource "lib", converting its URL
 * to a local file path.
 */
package testsample;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class AllResourceAccessTest {

	public static void main(String[] args) {
		new AllResourceAccessTest().run();
	}

	private void run() {
		URL libURL = getClass().getClassLoader().getResource("lib");
		try {
			// The File constructor accepts only a file-scheme URI, so the resource must be a plain
			// directory.
			File libFile = new File(libURL.toURI());
			for (File file : libFile.listFiles()) {
				System.out.println(file);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
	}

}
