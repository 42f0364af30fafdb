/*
 * Provides a command-line entry point whose main method does nothing with its arguments.
 */
package tests;

public class readSnapMeta {

	public static void main(String[] args) {
	}

}
