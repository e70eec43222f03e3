/*
 * Keeps a list of pages and, when the device rotation changes, animates a turn between two
 * offscreen snapshots of those pages. Two square buffers are kept, one for each rotation parity
 * (rotation % 2). flip renders the pages into the slot of the old rotation and asks the subclass,
 * through prepareFrame, to lay out for the new one. It renders that layout into the target slot,
 * then draws frames that scale and rotate the snapshots until the eased angle reaches its end.
 * computeBounds supplies snapshot sizes, releaseBitmaps frees the buffers, and flip allocates them
 * again the next time it animates.
 */
package ralrarex.android.flip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import java.util.Vector;

import ralrarex.android.engine.AnimationTimer;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.ViewHost;

/**
 * Subclasses supply prepareFrame and pollEvents. Every loop here casts the elements of pages to
 * FlipPage, so only FlipPage objects may be added to it.
 */
public abstract class PageFlipView {

    /**
     * True while flip runs its animation, and set back to false once the animation ends, even when
     * it ends by an exception.
     */
    private boolean animating;
    /**
     * Pages in list order. Render and outline passes go from first to last, while layer,
     * background, update and stop passes go from last to first.
     */
    protected Vector pages;
    /**
     * Scratch array for sortItems. It grows when more items exist than it holds and never shrinks,
     * so entries past the current item count are stale.
     */
    private FlipItem[] sortedItems;
    /**
     * Width and height of the snapshot held in each buffer slot. A width of zero or less marks a
     * slot that has not been rendered in this animation.
     */
    private int[][] sizes;
    /**
     * Buffer slots, each a rotation % 2, holding the snapshot shown in the first half of the turn
     * and the one shown in the second half.
     */
    private int currentIndex, targetIndex;
    /**
     * Per slot, whether prepareFrame and rendering have already been done for it during the
     * current animation.
     */
    private boolean[] dirty;
    /**
     * Last rotation seen by flip, counted in quarter turns since flip multiplies it by 90. It
     * stays -1 until the first call records one.
     */
    private int lastRotation;
    /**
     * Reused result of computeBounds as x, y, width, height. Each call overwrites it, so callers
     * copy what they need before calling again.
     */
    private int[] bounds;
    /**
     * Two offscreen buffers indexed by rotation % 2. releaseBitmaps nulls the entries but keeps
     * the array, and flip checks entry 0 to decide whether to allocate again.
     */
    private OffscreenBuffer[] bitmaps;
    /**
     * Drawing canvases of the buffers, stored at the same indexes as the buffers.
     */
    private GraphicsCanvas[] canvases;

    /**
     * Allocates both buffers up front as squares whose side is the larger display dimension, so a
     * snapshot in either orientation fits. For an 800 by 480 display each buffer is 800 by 800.
     */
    protected PageFlipView() {
        int max;
        bounds = new int[4];
        pages = new Vector();
        sortedItems = new FlipItem[0];
        lastRotation = -1;
        IApplication app = IApplication.getInstance();
        if (app.getDisplayWidth() > app.getDisplayHeight())
            max = app.getDisplayWidth();
        else
            max = app.getDisplayHeight();

        bitmaps = new OffscreenBuffer[2];
        canvases = new GraphicsCanvas[bitmaps.length];
        sizes = new int[bitmaps.length][2];
        dirty = new boolean[2];
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = OffscreenBuffer.create(max, max);
            canvases[i] = bitmaps[i].getGraphics();
        }
    }

    /**
     * Computes the bounding box of all pages.
     *
     * @return The bounds.
     */
    private int[] computeBounds() {
        // Writes into the shared bounds field instead of allocating, so the returned array is the
        // field itself. With no pages the result is all zeros.
        int[] result = bounds;
        if (pages.size() == 0) {
            result[3] = 0;
            result[2] = 0;
            result[1] = 0;
            result[0] = 0;
        } else {
            // The extremes start at the opposite ends of the int range so the first page always
            // replaces them.
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = 0; i < pages.size(); i++) {
                FlipPage page = (FlipPage)pages.elementAt(i);
                if (page.getX() < left)
                    left = page.getX();
                if (page.getY() < top)
                    top = page.getY();
                // Right and bottom are exclusive edges, computed as position plus size.
                if (page.getX() + page.getWidth() > right)
                    right = page.getX() + page.getWidth();
                if (page.getY() + page.getHeight() > bottom)
                    bottom = page.getY() + page.getHeight();
            }

            // Example: pages at (0,0) sized 100x50 and at (20,30) sized 100x50 give left 0, top 0,
            // right 120, bottom 80, so the result is 0, 0, 120, 80.
            result[0] = left;
            result[1] = top;
            result[2] = right - left;
            result[3] = bottom - top;
        }
        return result;
    }

    /**
     * Render all pages directly to a graphics canvas.
     *
     * @param graphics The graphics canvas.
     */
    public void renderPages(GraphicsCanvas graphics) {
        // Pages are drawn in list order, so later pages paint over earlier ones.
        for (int i = 0; i < pages.size(); i++)
            ((FlipPage)pages.elementAt(i)).draw(graphics);
    }

    /**
     * Flips to the current page.
     *
     * @param immediate true if the flip should be immediate, false if not.
     */
    public final void flip(boolean immediate) {

        // get application
        IApplication app = IApplication.getInstance();
        // The host's flip view is only checked for null. The animation itself uses this object's
        // fields, whichever view is registered.
        PageFlipView flipView = ViewHost.getInstance().getFlipView();
        // Nothing happens unless the application is active and reports a rotation. The first call
        // only records the rotation, because lastRotation starts at -1.
        if (app.isActive()) {
            // The previous rotation is saved because lastRotation is overwritten next, and the old
            // value decides whether to animate and in which direction.
            int oldRotation = lastRotation;
            if (app.hasRotation()) {
                lastRotation = app.getRotation();
                // The animation runs only for a real change from a known rotation, with a
                // registered flip view, on a non-immediate request. Otherwise the new rotation is
                // just recorded.
                if (oldRotation != -1 && oldRotation != app.getRotation() && flipView != null && !immediate) {
                    animating =  true;
                    // The label names the try statement, so break animation leaves the whole
                    // animation and continues at the reset of animating.
                    animation:
                    try {

                        // get current page
                        int currentRotation = app.getRotation();
                        if (bitmaps != null) {

                            // flip it
                            ViewHost host = ViewHost.getInstance();
                            IApplication application = IApplication.getInstance();
                            AnimationTimer timer = application.getTimer();
                            // no animation on this device model
                            if (!Build.MODEL.equals("MZ604")) {

                                // alloc bitmaps
                                if (bitmaps[0] == null) {
                                    int max;
                                    if (application.getDisplayWidth() > application.getDisplayHeight())
                                        max = application.getDisplayWidth();
                                    else
                                        max = application.getDisplayHeight();
                                    bitmaps = new OffscreenBuffer[2];
                                    canvases = new GraphicsCanvas[bitmaps.length];
                                    sizes = new int[bitmaps.length][2];
                                    dirty = new boolean[2];
                                    OffscreenBuffer.setTracking(false);
                                    try {
                                        for (int i = 0; i < bitmaps.length; i++) {
                                            bitmaps[i] = OffscreenBuffer.create(max, max);
                                            canvases[i] = bitmaps[i].getGraphics();
                                        }
                                    } catch (Throwable t) {
                                        // If creation throws, whatever was already created is
                                        // released again.
                                        releaseBitmaps();
                                    } finally {
                                        OffscreenBuffer.setTracking(true);
                                    }
                                }

                                // vars for animation
                                int[] pageSize;
                                int startAngle;
                                float diff;
                                int applyFrom, applyTo;
                                int duration, half;

                                // reset "dirty" vars
                                for (int i = 0; i < sizes.length; i++) {
                                    sizes[i][1] = 0;
                                    sizes[i][0] = 0;
                                    dirty[i] = false;
                                }

                                // get target dimensions
                                applyTo = ViewHost.getViewHeight();
                                applyFrom = host.getViewWidth();
                                // Same parity means a half turn, for example from 0 to 2. In that
                                // case the start width and height are taken swapped, and the
                                // screen is cleared to black before the first frame.
                                if (oldRotation % 2 == currentRotation % 2) {
                                    applyFrom = ViewHost.getViewHeight();
                                    applyTo = host.getViewWidth();

                                    // clear screen
                                    GraphicsCanvas c = host.beginDraw();
                                    // Without a canvas to draw on, the whole animation is
                                    // abandoned.
                                    if (c == null)
                                        break animation;
                                    c.setColor(0, 0, 0);
                                    c.fillRect(0, 0, host.getWidth(), host.getHeight());
                                    host.endDraw();
                                }

                                // render first page
                                currentIndex = oldRotation % 2;
                                targetIndex = currentRotation % 2;
                                dirty[currentIndex] = true;
                                OffscreenBuffer bitmap = bitmaps[currentIndex];
                                GraphicsCanvas canvas = canvases[currentIndex];
                                pageSize = sizes[currentIndex];
                                {
                                    // The block scopes a local bounds that shadows the field. Only
                                    // its width and height are kept, as the snapshot size.
                                    int[] bounds = computeBounds();
                                    pageSize[0] = bounds[2];
                                    pageSize[1] = bounds[3];
                                }
                                canvas = host.beginOffscreen(canvas);
                                if (canvas != null) {
                                    if (timer != null)
                                        timer.pause();
                                    canvas.setColor(0, 0, 0);
                                    canvas.fillRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                    // Clipping to the page bounds keeps drawing inside the area
                                    // that frames later scale from. The rest of the buffer stays
                                    // black.
                                    canvas.setClip(0, 0, pageSize[0], pageSize[1]);
                                    renderPages(canvas);
                                    host.endOffscreen(canvas);
                                    canvas.finish();
                                }

                                // calc angles
                                startAngle = oldRotation * 90 - currentRotation * 90;

                                // calc duration
                                diff = 0 - startAngle;
                                if (diff < 0)
                                    diff = 360 + diff;
                                if (diff > 180)
                                    diff = diff - 360;
                                // The duration is about 7.2 ms per degree, capped at 650. A
                                // 45-degree turn gives 325 ms, and any turn of 90 degrees or more
                                // gives 650. The cast applies to the absolute value before the
                                // integer math.
                                duration = (int)Math.abs(diff) * 1300 / 180;
                                if (duration > 650)
                                    duration = 650;
                                half = duration / 2;

                                // start animation (_after_ rendering first page)
                                long timestamp = System.currentTimeMillis();
                                float currentAngle = startAngle;
                                // applyTo/applyFrom hold the eased sizes of the last frame,
                                // which become the start sizes after a change
                                int startHeight = applyTo;
                                int startWidth = applyFrom;
                                // Each pass handles a rotation change, renders the new snapshot if
                                // needed, and draws one frame. The loop ends once the duration has
                                // passed.
                                while (!timer.isCancelled()) {

                                    // handle a change in desired page
                                    if (currentRotation != application.getRotation()) {

                                        // update first and current pages
                                        lastRotation = application.getRotation();

                                        // clear screen
                                        if (currentRotation % 2 == application.getRotation() % 2) {
                                            GraphicsCanvas c = host.beginDraw();
                                            if (c == null)
                                                break;
                                            c.setColor(0, 0, 0);
                                            c.fillRect(0, 0, host.getWidth(), host.getHeight());
                                            host.endDraw();
                                        }
                                        targetIndex = lastRotation % 2;

                                        // reset angles
                                        startAngle = (int)currentAngle - (lastRotation - currentRotation) * 90;
                                        diff = 0 - startAngle;
                                        if (diff < 0)
                                            diff = 360 + diff;
                                        if (diff > 180)
                                            diff = diff - 360;
                                        duration = (int)Math.abs(diff) * 1300 / 180;
                                        if (duration > 650)
                                            duration = 650;
                                        half = duration / 2;

                                        // reset UI page
                                        currentRotation = lastRotation;
                                        // prepareFrame runs here so the pages match the newest
                                        // rotation. dirty still guards the render below.
                                        prepareFrame();

                                        // restart the timing
                                        timestamp = System.currentTimeMillis();
                                        // The last eased width and height become the new start
                                        // sizes, so the restarted turn continues from what is on
                                        // screen.
                                        startHeight = applyFrom;
                                        startWidth = applyTo;
                                    }

                                    // render new page
                                    if (!dirty[targetIndex]) {
                                        prepareFrame();
                                        dirty[targetIndex] = true;

                                        // get bitmap, size and canvas
                                        if (sizes[targetIndex][0] <= 0) {
                                            bitmap = bitmaps[targetIndex];
                                            canvas = canvases[targetIndex];
                                            pageSize = sizes[targetIndex];

                                            // get page sizes
                                            int w, h;
                                            {
                                                int[] bounds = computeBounds();
                                                w = bounds[2];
                                                h = bounds[3];
                                            }

                                            // render page
                                            canvas = host.beginOffscreen(canvas);
                                            if (canvas != null) {
                                                if (timer != null)
                                                    timer.pause();
                                                canvas.setColor(0, 0, 0);
                                                canvas.fillRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                                canvas.setClip(0, 0, w, h);
                                                renderPages(canvas);
                                                host.endOffscreen(canvas);
                                                canvas.finish();
                                            }

                                            // apply page sizes
                                            pageSize[0] = w;
                                            pageSize[1] = h;
                                        }
                                    }

                                    // check for cancellation
                                    if (application.isTerminating())
                                        break;

                                    // draw the frame
                                    GraphicsCanvas frameCanvas = host.beginDraw();
                                    if (frameCanvas == null)
                                        break;
                                    int ms;
                                    boolean pageChanged;
                                    try {

                                        // ease size and angle
                                        ms = (int)(System.currentTimeMillis() - timestamp);
                                        int index;
                                        if (ms < half) {
                                            // The midpoint size lies halfway between the start
                                            // size and the host size. The last argument of the
                                            // easing calls has opposite signs in the two halves.
                                            applyTo = ralrarex.android.anim.Easing.interpolate(startWidth, (host.getWidth() - startWidth) / 2 + startWidth, half, ms, -90);
                                            applyFrom = ralrarex.android.anim.Easing.interpolate(startHeight, (host.getHeight() - startHeight) / 2 + startHeight, half, ms, -90);
                                            currentAngle = ralrarex.android.anim.Easing.interpolateFloat(startAngle, startAngle + diff / 2.0F, half, ms, -90.0F);
                                            index = currentIndex;
                                        } else {
                                            applyTo = ralrarex.android.anim.Easing.interpolate((host.getWidth() - startWidth) / 2 + startWidth, host.getWidth(), half, ms - half, 90);
                                            applyFrom = ralrarex.android.anim.Easing.interpolate((host.getHeight() - startHeight) / 2 + startHeight, host.getHeight(), half, ms - half, 90);
                                            currentAngle = ralrarex.android.anim.Easing.interpolateFloat(startAngle + diff / 2.0F, startAngle + diff, half, ms - half, 90.0F);
                                            index = targetIndex;
                                            // Once the second half starts, the target slot becomes
                                            // the current one, so a later restart begins from it.
                                            currentIndex = targetIndex;
                                        }
                                        // If the chosen slot has no snapshot yet, the other slot's
                                        // image is drawn instead.
                                        if (sizes[index][0] <= 0)
                                            index = (index + 1) % 2;
                                        pageSize = sizes[index];
                                        bitmap = bitmaps[index];
                                        frameCanvas.setColor(0, 0, 0);
                                        frameCanvas.fillRect(0, 0, host.getWidth(), host.getHeight());

                                        // flip it
                                        Canvas androidCanvas = (Canvas)frameCanvas.getNativeCanvas();
                                        Matrix matrix = new Matrix();
                                        // The matrix moves the snapshot's centre to the origin,
                                        // scales it to the eased size, rotates it by the eased
                                        // angle, then moves it to the screen centre. The post
                                        // calls apply in exactly that order.
                                        matrix.postTranslate(-pageSize[0] / 2, -pageSize[1] / 2);
                                        matrix.postScale((float)applyTo / pageSize[0], (float)applyFrom / pageSize[1]);
                                        matrix.postRotate(currentAngle);
                                        matrix.postTranslate(host.getWidth() / 2, host.getHeight() / 2);
                                        Paint paint = new Paint();
                                        // Bitmap filtering smooths the scaled and rotated image.
                                        paint.setFilterBitmap(true);
                                        androidCanvas.drawBitmap((Bitmap)bitmap.getImage(), matrix, paint);

                                        // clear screen
                                        pageChanged = currentRotation != application.getRotation();
                                        if (pageChanged && currentRotation % 2 == application.getRotation() % 2) {
                                            GraphicsCanvas canvasx = host.beginDraw();
                                            if (canvasx == null)
                                                break;
                                            canvasx.setColor(0, 0, 0);
                                            canvasx.fillRect(0, 0, host.getWidth(), host.getHeight());
                                            host.endDraw();
                                        }

                                    } finally {

                                        // finish the frame
                                        host.endDraw();
                                    }
                                    // When a change is pending, the next pass starts at once and
                                    // skips the duration check. Otherwise the loop ends when the
                                    // elapsed time reaches the duration.
                                    if (pageChanged)
                                        continue;

                                    // stop once the animation time has passed
                                    if (ms >= duration)
                                        break;
                                }
                            } else
                                releaseBitmaps();
                        }

                    } catch (Throwable t) {
                    }
                    // This line is reached after a normal end, any break, or a swallowed
                    // exception, so the flag is always cleared once an animation has started.
                    animating = false;
                }
            }
        }
    }
    /**
     * flip calls this before each new snapshot is taken, including after a rotation change in the
     * middle of an animation.
     */
    public abstract void prepareFrame();
    /**
     * Handles the touches that arrived since the last call, on the loop thread.
     */
    public abstract void pollEvents();
    /**
     * Render all items' outlines.
     *
     * @param cc The graphics canvas.
     */
    public void drawOutlines(GraphicsCanvas cc) {
        // Items are drawn from the last to the first, so the first item's outline ends up on top.
        for (int i = 0; i < pages.size(); i++) {
            FlipPage p = (FlipPage)pages.elementAt(i);

            // calc scale factor
            double scale = p.getScale() / 100d;

            // render all items
            for (int j = p.getItemCount() - 1; j >= 0; j--) {
                // Item coordinates are relative to the page and scaled by its percentage scale.
                // With scale 150, an item at x 10 with width 20 on a page at x 100 is filled from
                // x 110 over 30 pixels.
                FlipItem it = p.getItem(j);

                // paint item rect
                cc.setColor(0, 255, 255);
                // The blend applies only to the fill and is reset before the outline is drawn.
                cc.setBlend(1, 32);
                cc.fillRect(p.getX() + (int)(it.x * scale), p.getY() + (int)(it.y * scale),
                    (int)(it.width * scale), (int)(it.height * scale));
                cc.resetBlend();
                cc.setColor(255, 0, 0);
                // The outline is one pixel smaller than the fill so it lies inside the filled
                // area. A fill 30 pixels wide is outlined over 29.
                cc.drawRect(p.getX() + (int)(it.x * scale), p.getY() + (int)(it.y * scale),
                    (int)(it.width * scale) - 1, (int)(it.height * scale) - 1);
            }
        }
    }

    /**
     * Returns the list of pages in this page flip view.
     *
     * @return The list of pages.
     */
    public final Vector getPages() {
        // Returns the live vector, so changes made through it affect every pass here.
        return pages;
    }

    /**
     * Render all pages' layers.
     */
    public final void drawLayers(GraphicsCanvas cc) {
        // Layers, backgrounds, updates and stops all walk the pages from last to first.
        for (int i = pages.size() - 1; i >= 0; i--)
            ((FlipPage)pages.elementAt(i)).drawLayer(cc);
    }

    /**
     * Update all pages.
     */
    public final void updatePages() {
        for (int i = pages.size() - 1; i >= 0; i--)
            ((FlipPage)pages.elementAt(i)).update();
    }

    /**
     * Render all pages' backgrounds.
     */
    public final void drawBackground(GraphicsCanvas cc) {
        for (int i = pages.size() - 1; i >= 0; i--)
            ((FlipPage)pages.elementAt(i)).drawBackground(cc);
    }

    /**
     * Update item order.
     */
    public final void sortItems() {

        // update pages
        for (int i = 0; i < pages.size(); i++)
            ((FlipPage)pages.elementAt(i)).beginUpdate();

        // re-sort items using bubble sort
        int itemCount = 0;
        // The item count is summed first so the scratch array can be sized before copying.
        for (int i = 0; i < pages.size(); i++)
            itemCount += ((FlipPage)pages.elementAt(i)).getItemCount();
        if (sortedItems.length < itemCount)
            sortedItems = new FlipItem[itemCount];
        // j runs across all pages, so items are flattened in page order, then item order.
        for (int i = 0, j = 0; i < pages.size(); i++) {
            FlipPage p = (FlipPage)pages.elementAt(i);
            for (int k = 0; k < p.getItemCount(); j++, k++)
                sortedItems[j] = p.getItem(k);
        }
        // Bubble sort by ascending order value. It swaps only when strictly greater, so equal
        // orders keep their flattened order. Example: 3, 1, 2 becomes 1, 3, 2 after the first pass
        // and 1, 2, 3 after the second.
        for (int i = 0; i < itemCount - 1; i++) {
            for (int j = itemCount - 1; j > i; j--) {
                if (sortedItems[j - 1].getOrder() > sortedItems[j].getOrder()) {
                    FlipItem it = sortedItems[j];
                    sortedItems[j] = sortedItems[j - 1];
                    sortedItems[j - 1] = it;
                }
            }
        }

        // offer the items to their owners from top to bottom until one accepts
        for (int i = itemCount - 1; i >= 0; i--) {
            FlipItem it = sortedItems[i];
            // A true result from the owner ends the search, so items lower in the order are not
            // offered.
            if (it.owner.handleTouch(it))
                break;
        }

        // finish the update of all pages
        for (int i = pages.size() - 1; i >= 0; i--)
            ((FlipPage)pages.elementAt(i)).endUpdate();
    }

    /**
     * Flips to the current page with animation.
     */
    public final void flipNow() {
        // Animates only if the rotation has changed since flip last recorded it.
        flip(false);
    }


    /**
     * Stops all pages.
     */
    public final void stopAll() {
        for (int i = pages.size() - 1; i >= 0; i--)
            ((FlipPage) pages.elementAt(i)).stop();
    }
    /**
     * Walks all pages without acting on them.
     */
    public final void prepareAll() {
        for (int i = pages.size() - 1; i >= 0; i--)
            pages.elementAt(i);
    }
    /**
     * Walks all pages without acting on them.
     */
    public final void finishAll() {
        for (int i = pages.size() - 1; i >= 0; i--)
            pages.elementAt(i);
    }
    /**
     * Walks all pages without acting on them.
     */
    public final void resetAll() {
        for (int i = pages.size() - 1; i >= 0; i--)
            pages.elementAt(i);
    }

    /**
     * Releases bitmaps.
     */
    public final void releaseBitmaps() {
        // Entry 0 doubles as the allocation flag. Canvases are disposed before their buffers are
        // released, and the slots are nulled while the arrays are kept for the next allocation.
        if (bitmaps != null && bitmaps[0] != null) {
            for (int i = bitmaps.length - 1; i >= 0; i--) {
                if (canvases[i] != null)
                    canvases[i].dispose();
                canvases[i] = null;
                if (bitmaps[i] != null)
                    bitmaps[i].release();
                bitmaps[i] = null;
            }
        }
    }
}
