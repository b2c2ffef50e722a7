/*
 * Uncaught-exception handler that restarts the app: it finishes the given activity, starts the
 * package's launch intent with a boolean "crash" extra set to true, and then ends the process with
 * exit status 2.
 */
package com.pelveno.suite.app.image2pdfconverter.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity activity;
    public GlobalExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        activity.finish();
        Context context = activity.getBaseContext();
        Intent intent = activity.getBaseContext()
                .getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        intent.putExtra("crash", true);
        activity.getApplicationContext().startActivity(intent);
        System.exit(2);

    }
}
