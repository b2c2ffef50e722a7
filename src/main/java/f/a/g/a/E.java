/*
 * Exposes one native method, backed by a library that loads with the class.
 */
package f.a.g.a;

import android.content.Context;

public class E {
    public static native void a(Context context);

    static {
        // Runs once when the class initializes, so the library is loaded before a can be called.
        System.loadLibrary("atuodev");
    }
}
