/*
 * Lays out its children as a horizontal row of tappable stars, plays an entry-then-exit animation
 * over them once attached, and reports a 1-based rating on tap. Every child passes through the
 * addView override, which makes this bar its click handler, so onClick can find the tapped child
 * by position. Each animated star gets a DelayedStep wrapped around an EnterAnimator or
 * ExitAnimator, all timed from one base duration. The exit pass leaves each star on the drawable
 * getStarDrawable picks for its position.
 */
package com.soldefen.utils.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldefen.utils.R;

public class CustomRatingBar extends LinearLayout implements View.OnClickListener {

    /**
     * May stay null, in which case taps only repaint the stars.
     */
    public OnRatingSelectedListener outerListener;
    private Context context;

    public CustomRatingBar(Context context) {
        this(context, null);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting defers the animation until attachment has finished, so animateStars sees the
        // children present by then; 100 ms is the base step for every delay and duration it
        // derives.
        CustomRatingBar.this.post(new Runnable() {
            @Override
            public void run() {
                animateStars(100);
            }
        });
    }

    /**
     * Positions 0 to 4 each map to their own drawable; any other position, such as a sixth child,
     * falls back to star_2.
     */
    private int getStarDrawable(int position) {
        return position == 4 ? R.drawable.star_7 : position == 3 ? R.drawable.star_6 :
                position == 2 ? R.drawable.star_5 : position == 1 ? R.drawable.star_4 :
                position == 0 ? R.drawable.star_3 : R.drawable.star_2;
    }

    public void setOuterListener(OnRatingSelectedListener listener) {
        this.outerListener = listener;
    }

    @Override
    public void onClick(View v) {
        int index = 0;

        // The tapped child's index must be known before the second pass can tell filled stars from
        // unfilled ones.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackground(context.getResources().getDrawable(R.drawable.star_1));

            if (v == getChildAt(i))
                index = i;
        }

        // Tapping the third of five children fills positions 0 to 2 with star_2 and gives 3 and 4
        // getStarDrawable(3) and getStarDrawable(4).
        for (int i = 0; i < getChildCount(); i++)
            if (i <= index) {
                getChildAt(i).setBackground(context.getResources().getDrawable(R.drawable.star_2));
            } else {
                getChildAt(i).setBackground(context.getResources().getDrawable(this.getStarDrawable(i)));
            }


        // The rating is 1-based, so tapping the third child reports 3.
        if (outerListener != null)
            outerListener.onRatingSelected(index + 1);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // ViewGroup's other addView overloads, and layout inflation, route through this one, so
        // every child gets this bar as its click listener.
        child.setOnClickListener(CustomRatingBar.this);
    }

    private interface AnimationStep {
        void playOn(View view);
    }

    /**
     * Runs the wrapped step after delay milliseconds on this bar's message queue, which staggers
     * each child's start.
     */
    private class DelayedStep implements AnimationStep {
        private int delay;
        private AnimationStep next;

        public DelayedStep(AnimationStep next, int delay) {
            this.next = next;
            this.delay = delay;
        }

        @Override
        public void playOn(final View view) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (next != null)
                        next.playOn(view);
                }
            }, delay);
        }
    }

    private void animateStars(final int duration) {
        final int count = getChildCount();
        final View[] views = new View[count];
        final int[] delays = new int[count];
        final int[] durations = new int[count];

        // With duration 100 and five children, entry delays are 100 to 500 ms left to right, and
        // exit delays are 500 down to 100 ms, so the exit pass runs right to left.
        for (int i = 0; i < count; i++) {
            views[i] = getChildAt(i);
            delays[i] = duration * (i + 1);
            durations[i] = duration * (count - i);
        }


        for (int i = 0; i < count; i++) {
            AnimationStep step = new EnterAnimator(duration);
            step = new DelayedStep(step, delays[i]);
            step.playOn(views[i]);
        }

        // Scheduled at duration × (count + 0.5), 550 ms for five children; adding each exit delay
        // makes the last star exit at 650 ms and the first at 1050 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = count - 1; i >= 0; i--) {
                    AnimationStep step = new ExitAnimator(views, duration);
                    step = new DelayedStep(step, durations[i]);
                    step.playOn(views[i]);
                }
            }
        }, (long) (duration * (count + 0.5f)));
    }

    private class EnterAnimator extends AnimatorListenerAdapter implements AnimationStep {
        private int duration;
        private View current;

        EnterAnimator(int duration) {
            this.duration = duration;
        }

        @Override
        public void playOn(View view) {
            current = view;
            view.setBackground(context.getResources().getDrawable(R.drawable.star_2));
            view.setScaleX(1.4f);
            view.setScaleY(1.4f);
            view.setAlpha(0.3f);
            view.animate()
                    .alpha(1.0f)
                    .scaleY(1.0f)
                    .scaleX(1.0f)
                    .setListener(this)
                    .setDuration(duration);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A view has a single ViewPropertyAnimator, so clearing the listener keeps this
            // finished step from getting callbacks of later animations on the same view.
            current.animate().setListener(null).setDuration(0);
            current = null;
        }
    }

    /**
     * It keeps the whole views array only to look up the animated view's position when restoring
     * its drawable.
     */
    private class ExitAnimator extends AnimatorListenerAdapter implements AnimationStep {
        private int duration;
        private View current;
        private View[] views;

        public ExitAnimator(View[] views, int duration) {
            this.duration = duration;
            this.views = views;
        }

        @Override
        public void playOn(View view) {
            current = view;

            view.setScaleX(1.0f);
            view.setScaleY(1.0f);

            view.setAlpha(1.0f);
            view.animate()
                    .scaleX(1.7f)
                    .scaleY(1.7f)
                    .alpha(0.0f)
                    .setListener(this)
                    .setDuration(duration);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The position is found by identity; a view not in the array would get position 0.
            int index = 0;
            for (int i = 0; i < views.length; i++) {
                if (current == views[i])
                    index = i;
            }

            current.setScaleX(1.0f);
            current.setScaleY(1.0f);

            current.setAlpha(1.0f);
            current.setBackground(context.getResources().getDrawable(getStarDrawable(index)));
            current.animate().setListener(null).setDuration(0);
            current = null;
        }
    }

    public interface OnRatingSelectedListener {
        void onRatingSelected(int rating);
    }
}
