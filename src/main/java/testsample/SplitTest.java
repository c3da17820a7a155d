/*
 * Prints what splitting an empty string on ";" produces.
 */
package testsample;

public class SplitTest {

	public static void main(String[] args) {
		new SplitTest().run();
	}

	private void run() {
		{
			String text = "";
			System.out.println(text);
			// An empty input yields a one-element array holding the empty string, not an empty
			// array.
			String[] splited = text.split(";");
			for (String item : splited) {
				// The brackets make that empty item visible as item=[].
				System.out.println("item=[" + item + "]");
			}
		}
	}

}
