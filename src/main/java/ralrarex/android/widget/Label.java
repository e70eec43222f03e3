package ralrarex.android.widget;

/**
 * A line of text on a widget form.
 */
public final class Label extends Component {

    public Label(String text) {
        super(text);
    }
}
