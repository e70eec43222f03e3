/*
 * A game-loop form shown through an Android dialog. processFrame runs on the loop thread and takes
 * the buttons queued in pressed. It calls onEvent for each, or, when none are queued, posts show()
 * to the UI thread. There the components become views and button listeners in add order. The two
 * threads share pressed and the showing flag. The form keeps reappearing after each dismissal for
 * as long as the caller keeps calling processFrame and no MessageBox is up.
 */
package ralrarex.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;

/**
 * A modal form shown as an Android dialog: labels and text fields in order, the buttons as the
 * dialog's buttons (the first positive, the second negative). The caller runs processFrame()
 * once a frame until it is done.
 */
public class Form {

    /**
     * Kept in add order, which is the order of the dialog's views and buttons.
     */
    private final Vector components = new Vector();
    /** Buttons pressed on the UI thread, waiting for processFrame. */
    private final Vector pressed = new Vector();
    /**
     * Volatile because the loop thread sets it and the UI thread's dismiss listener clears it.
     */
    private volatile boolean showing;

    public Form() {
    }

    public final void add(Component component) {
        components.addElement(component);
    }

    /**
     * Raises onEvent for the buttons pressed since the last frame; with none, shows the dialog
     * again when it is closed and no message is on screen.
     */
    public void processFrame() {
        // Recorded before draining, so a frame that handled presses does not also reopen the
        // dialog.
        boolean handled = !pressed.isEmpty();
        while (!pressed.isEmpty()) {
            Component c = (Component)pressed.elementAt(0);
            pressed.removeElementAt(0);
            // Every button press is delivered with event code 1.
            onEvent(c, 1);
        }
        // Rechecking pressed means a press that arrives after the drain delays reopening until the
        // next frame handles it.
        if (!handled && !showing && pressed.isEmpty() && !MessageBox.isShowing())
            show();
    }

    public void onEvent(Component component, int event) {
    }

    private void show() {
        Context context = IApplication.getInstance().getContext();
        // Without an Activity context nothing is shown and showing stays false, so each later
        // frame tries again.
        if (!(context instanceof Activity))
            return;
        final Activity activity = (Activity)context;
        // Set before posting, so frames that run while the runnable waits do not post a second
        // dialog.
        showing = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                final Vector fields = new Vector();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                int buttons = 0;
                for (int i = 0; i < components.size(); i++) {
                    final Component c = (Component)components.elementAt(i);
                    if (c instanceof TextField) {
                        EditText edit = new EditText(activity);
                        edit.setSingleLine(true);
                        edit.setText(c.text);
                        // The tag links the edit to its component so that any button's listener
                        // can copy the text back.
                        edit.setTag(c);
                        layout.addView(edit);
                        fields.addElement(edit);
                    } else if (c instanceof Button) {
                        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // All fields are copied into their components before the button is
                                // queued, so onEvent sees the entered text.
                                for (int j = 0; j < fields.size(); j++) {
                                    EditText edit = (EditText)fields.elementAt(j);
                                    ((Component)edit.getTag()).text = edit.getText().toString();
                                }
                                pressed.addElement(c);
                            }
                        };
                        // The first button is positive and the rest go to setNegativeButton, so a
                        // third replaces the second.
                        if (buttons++ == 0)
                            builder.setPositiveButton(c.text, click);
                        else
                            builder.setNegativeButton(c.text, click);
                    } else {
                        // Any component that is neither a TextField nor a Button is shown as a
                        // plain label.
                        TextView label = new TextView(activity);
                        label.setText(c.text);
                        layout.addView(label);
                    }
                }
                // Not cancelable, so the back key and outside touches do not close the dialog;
                // only its buttons dismiss it.
                builder.setView(layout)
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the flag lets the next processFrame with no queued presses
                            // show the dialog again.
                            showing = false;
                        }
                    })
                    .show();
            }
        });
    }
}
