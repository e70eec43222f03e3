/*
 * Builds an Android alert dialog from a type, title and message and posts it to the activity's UI
 * thread, so show can be called from any thread. A static counter, guarded by the class lock,
 * rises when show posts a dialog and falls when one is dismissed; isShowing reads it under the
 * same lock.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message shown in an Android dialog on the UI thread. show() returns at once; type 0 shows an
 * alert icon, any other an information icon.
 */
public class MessageBox {

    private static int open;

    private final int type;
    private final String title;
    private String message;

    public MessageBox(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void show() {
        Context context = IApplication.getInstance().getContext();
        // Without an Activity context nothing is shown and the counter stays unchanged.
        if (!(context instanceof Activity))
            return;
        final Activity activity = (Activity)context;
        synchronized (MessageBox.class) {
            // The dialog is counted before it is posted, so isShowing is already true while it
            // waits for the UI thread.
            open++;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                    .setIcon(type == 0 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            synchronized (MessageBox.class) {
                                open--;
                            }
                        }
                    })
                    .show();
            }
        });
    }

    /**
     * Whether a message is still on screen.
     */
    public static synchronized boolean isShowing() {
        return open > 0;
    }
}
