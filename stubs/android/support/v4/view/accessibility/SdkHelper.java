// Stand-in: no support library holds this class. MIN_SDK_VERSION is the API level from which
// receivers declared in the manifest stop getting implicit broadcasts.
package android.support.v4.view.accessibility;

public class SdkHelper {
    public static int MIN_SDK_VERSION;

    public static void init() {
        MIN_SDK_VERSION = 26;
    }
}
