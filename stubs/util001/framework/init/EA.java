// Stand-in for the protection framework's holder of the app's hidden strings. The real framework
// fills these; here they stay unset.
package util001.framework.init;

public class EA {
    public static String TB;
    public static String UB;
    public static String RB;
}
