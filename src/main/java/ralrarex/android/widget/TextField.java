package ralrarex.android.widget;

/**
 * An input line of a widget form; text holds what was entered when a button was pressed.
 */
public final class TextField extends Component {

    public TextField(String text) {
        super(text);
    }
}
