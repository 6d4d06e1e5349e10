// Stand-in for the protection framework that the app is built with: its entry does nothing here.
package util001.framework;

public class load {
    public static void entry() {
    }
}
