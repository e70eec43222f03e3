package ralrarex.android.widget;

/**
 * A button of a widget form; pressing it raises onEvent(button, 1).
 */
public final class Button extends Component {

    public Button(String label) {
        super(label);
    }
}
