/*
 * Supplies the fixed text that /hadoop/hello.json wraps in a Data object.
 */
package inputs;

public class HelloWorld {
    public String say() {
        return "ABCD";
    }
}
