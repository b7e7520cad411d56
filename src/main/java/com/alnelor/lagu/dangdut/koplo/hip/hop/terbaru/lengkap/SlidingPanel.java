/*
 * A LinearLayout that hides itself with a fade. The constructor reads a duration from the XML
 * attributes, loads the fade animation, sets that duration on it, and attaches a listener that
 * sets the view to GONE when the animation ends. SavedState writes one int into a Parcel after the
 * parent view state and reads it back in the same order.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
    /**
     * Loaded and configured once per view in the constructor; the attached listener makes each
     * finished run hide the panel.
     */
    private Animation fadeAnimation = null;

    /**
     * Listener for the Animation, hides the panel once it ends
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also frees the panel's layout space, so sibling views move
            // into it.
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {

        }

        public final void onAnimationStart(Animation animation) {

        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Without the attribute the 300 ms default applies.
        duration = attributes.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        // The TypedArray must not be read after recycle, so the value is copied into duration
        // first.
        attributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    static class SavedState extends BaseSavedState {
        int storedValue;

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order that writeToParcel writes: the parent state first, then the
            // int.
            storedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(storedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator() {
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
