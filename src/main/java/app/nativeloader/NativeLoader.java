package app.nativeloader;

import android.content.Context;

import f.a.g.a.E;

public class NativeLoader {

    private NativeLoader() { }

    /**
     * Runs the app's native code. The first call loads its library through E's static init.
     */
    public static void load(Context context) {
        E.a(context);
    }
}
