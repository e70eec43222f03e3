package ralrarex.android.flip;

/**
 * A touchable rectangle on a page (page pixels before the page's scale); items with a higher
 * order lie on top.
 */
public final class FlipItem {

    public int x, y, width, height;
    public FlipPage owner;
    private final int order;

    public FlipItem(FlipPage owner, int x, int y, int width, int height, int order) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.order = order;
    }

    public final int getOrder() {
        return order;
    }
}
