package ralrarex.android.widget;

/**
 * A part of a widget form, with its text.
 */
public abstract class Component {

    public String text;

    protected Component(String text) {
        this.text = text;
    }
}
