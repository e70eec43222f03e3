package ralrarex.android.ui;

/**
 * The same as MessageBox.
 */
public final class MessageDialog extends MessageBox {

    public MessageDialog(int type, String title) {
        super(type, title);
    }
}
