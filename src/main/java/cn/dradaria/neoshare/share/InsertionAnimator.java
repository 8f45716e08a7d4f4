/*
 * Extends RecyclerView's default item animator so an added item can slide from a set origin point
 * to its laid-out position. animateAdd moves such a view to the origin and queues it.
 * runPendingAnimations groups the queue into a batch and posts it to the next animation frame, and
 * each view is tracked as running until its slide ends. endAnimation and endAnimations push queued
 * and batched views to their final state and report them finished. isRunning counts all three
 * lists, so the finished signal fires only when both the default animations and these are idle.
 */
package cn.dradaria.neoshare.share;

import android.graphics.PointF;
import android.animation.ValueAnimator;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InsertionAnimator extends DefaultItemAnimator {
    /**
     * Views queued by animateAdd and waiting for runPendingAnimations.
     */
    private final List<InsertionInfo> pendingAdditions = new ArrayList<>();
    /**
     * Batches posted to the next frame but not yet started; each batch leaves this list when its
     * runnable runs or when it becomes empty.
     */
    private final List<List<InsertionInfo>> additionBatches = new ArrayList<>();
    /**
     * Holders whose slide is under way, from start until the end callback.
     */
    private final List<ViewHolder> runningAdditions = new ArrayList<>();
    /**
     * Starting point for the next custom insertion. It is cleared after one use, so each origin
     * applies to a single added item.
     */
    private PointF insertionOrigin = null;

    @Override
    public boolean animateAdd(final ViewHolder holder) {
        // The custom path is taken only when an origin is set and shouldAnimateInsertion returns
        // false; every other add uses the default animation.
        if (insertionOrigin != null && !shouldAnimateInsertion(holder)) {
            // The laid-out position is captured before the view moves, because it becomes the
            // slide target.
            final PointF end = new PointF(ViewCompat.getX(holder.itemView),
                    ViewCompat.getY(holder.itemView));

            holder.itemView.animate().setInterpolator(new ValueAnimator().getInterpolator());
            ViewCompat.setX(holder.itemView, insertionOrigin.x);
            ViewCompat.setY(holder.itemView, insertionOrigin.y);
            // endAnimation runs before the holder is queued. Otherwise it would find the holder in
            // pendingAdditions and report the add finished at once.
            endAnimation(holder);
            pendingAdditions.add(new InsertionInfo(holder, end));

            insertionOrigin = null;
            // Returning true asks RecyclerView to call runPendingAnimations.
            return true;
        }
        return super.animateAdd(holder);
    }

    /**
     * Always true here, which makes animateAdd use the default animation unless a subclass returns
     * false.
     */
    public boolean shouldAnimateInsertion(ViewHolder holder) {
        return true;
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();

        if (!pendingAdditions.isEmpty()) {
            // The queue is copied so that later adds start a fresh list. The batch is registered
            // so isRunning stays true until the posted frame runs.
            final List<InsertionInfo> additions = new ArrayList<>();
            additions.addAll(pendingAdditions);
            additionBatches.add(additions);
            pendingAdditions.clear();

            Runnable adder = new Runnable() {
                @Override
                public void run() {
                    for (InsertionInfo addition : additions) {
                        animateInsertion(addition);
                    }
                    additions.clear();
                    additionBatches.remove(additions);
                }
            };
            // Posting on the first view's next animation frame starts the slides after the current
            // layout pass.
            ViewCompat.postOnAnimation(additions.get(0).holder.itemView, adder);
        }
    }

    private void animateInsertion(InsertionInfo info) {
        final ViewHolder holder = info.holder;
        final View view = holder.itemView;
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(view);
        // Registered before start so isRunning reports true from the first frame.
        runningAdditions.add(info.holder);
        ViewPropertyAnimatorCompat animate = animation.x(info.position.x)
                .y(info.position.y)
                .alpha(1f);
        // The duration is the add duration scaled by the distance measured in item widths, capped
        // at 3. For example, with 120 ms, a 100 px wide view moving 250 px gives 2.5 and 300 ms;
        // moving 500 px is capped at 3 and 360 ms.
        double addDuration = getAddDuration();
        double distance = distance(view.getX(), view.getY(),
                info.position.x, info.position.y) / view.getWidth();
        double scale = Math.min(3, distance);
        animate.setDuration((long) (addDuration * scale))
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        ViewCompat.setAlpha(view, 1f);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // Dropping the listener stops a later animation on the same view from
                        // reporting this holder again.
                        animation.setListener(null);
                        dispatchAddFinished(holder);
                        runningAdditions.remove(holder);
                        dispatchIfFinished();
                    }
                })
                .start();
    }

    private static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    @Override
    public boolean isRunning() {
        // Counts the queued, batched and running insertions as well as the default animator's
        // work.
        return super.isRunning() || !pendingAdditions.isEmpty() || !runningAdditions.isEmpty()
                || !additionBatches.isEmpty();
    }

    @Override
    public void endAnimation(ViewHolder item) {
        super.endAnimation(item);

        final View view = item.itemView;
        // A still-queued view gets its alpha restored and is reported finished; its position is
        // not reset here.
        if (removeFromList(pendingAdditions, item)) {
            ViewCompat.setAlpha(view, 1);
            dispatchAddFinished(item);
        }

        // remove the holder from every batch, dropping batches that become empty
        for (int i = additionBatches.size() - 1; i >= 0; i--) {
            // Walking backward lets remove(i) drop a batch without shifting the batches still to
            // visit.
            List<InsertionInfo> additions = additionBatches.get(i);
            if (removeFromList(additions, item)) {
                ViewCompat.setAlpha(view, 1);
                ViewCompat.setTranslationX(view, 0);
                ViewCompat.setTranslationY(view, 0);
                dispatchAddFinished(item);
                if (additions.isEmpty()) {
                    additionBatches.remove(i);
                }
            }
        }

        if (runningAdditions.remove(item)) {

        }

        // Sends the overall finished signal if this was the last animation.
        dispatchIfFinished();
    }

    /**
     * Removes only the first entry for the holder and reports whether one was found.
     */
    private boolean removeFromList(Iterable<InsertionInfo> iterable, ViewHolder item) {
        boolean removed = false;
        Iterator<InsertionInfo> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().holder.equals(item)) {
                iterator.remove();
                removed = true;
                break;
            }
        }
        return removed;
    }

    @Override
    public void endAnimations() {
        super.endAnimations();

        // Queued views are always flushed. Batched and running views are handled only while
        // isRunning is true, followed by a single finished dispatch.
        for (int i = pendingAdditions.size() - 1; i >= 0; i--) {
            InsertionInfo info = pendingAdditions.get(i);
            final View view = info.holder.itemView;
            ViewCompat.setAlpha(view, 1);
            ViewCompat.setTranslationX(view, 0);
            ViewCompat.setTranslationY(view, 0);
            dispatchAddFinished(info.holder);
            pendingAdditions.remove(i);
        }

        if (isRunning()) {
            for (int n = additionBatches.size() - 1; n >= 0; n--) {
                List<InsertionInfo> additions = additionBatches.get(n);
                for (int i = additions.size() - 1; i >= 0; i--) {
                    InsertionInfo info = additions.get(i);
                    final View view = info.holder.itemView;
                    ViewCompat.setAlpha(view, 1);
                    dispatchAddFinished(info.holder);
                    additions.remove(i);
                    if (additions.isEmpty()) {
                        additionBatches.remove(additions);
                    }
                }
            }

            // Cancels the view animations of holders that are still sliding.
            cancelAnimations(runningAdditions);
            dispatchAnimationsFinished();
        }
    }

    private void cancelAnimations(List<ViewHolder> holders) {
        for (int i = holders.size() - 1; i >= 0; i--) {
            ViewHolder holder = holders.get(i);
            ViewCompat.animate(holder.itemView).cancel();
        }
    }

    private void dispatchIfFinished() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Pairs a holder with the laid-out position it should slide to.
     */
    private static class InsertionInfo {
        private final ViewHolder holder;
        private final PointF position;

        private InsertionInfo(ViewHolder holder, PointF position) {
            this.holder = holder;
            this.position = position;
        }
    }
}
