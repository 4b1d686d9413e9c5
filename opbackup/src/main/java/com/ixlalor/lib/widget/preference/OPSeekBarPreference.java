/*
 * Preference that keeps an integer progress between 0 and max and shows it on an OPSeekBar bound
 * into its row. Changes from setProgress, key presses and the bar's callbacks all pass through
 * updateProgress, which clamps the value, stores it, persists it and optionally notifies. During a
 * drag, the tracking flag suppresses per-step updates, and the value is synced once on release,
 * when the change listener can veto it and the bar snaps back. When the preference is not
 * persistent, progress and max survive recreation in SavedState.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import android.preference.Preference;
import com.ixlalor.lib.widget.OPSeekBar;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * OPP的SeekBar preference
 */

public class OPSeekBarPreference extends OPPreference implements OPSeekBar.OnSeekBarChangeListener{

    /**
     * Upper bound for progress, set to 100 in the constructor. Lowering it leaves the current
     * progress as it is until the next update clamps it.
     */
    private int max;
    /**
     * Last accepted value. It is kept within 0 to max by updateProgress and is what onBindView
     * pushes to the bar.
     */
    private int progress;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set,
     * onProgressChanged ignores user steps.
     */
    private boolean tracking;

    public OPSeekBarPreference(Context context) {
        this(context, null);
    }

    public OPSeekBarPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.op_seekBarPreferenceStyle);
    }

    public OPSeekBarPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material_SeekBarPreference);
    }

    public OPSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
        // This runs before any initial value is applied, so clamping already has a bound of 100.
        // Because the field starts at 0, this call also triggers notifyChanged.
        setMax(100);
        // The layout is read from the SeekBarPreference styleable with the same resolved attribute
        // and style as the super call, falling back to preference_widget_seekbar. The array is
        // recycled before the layout is applied.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
        int layoutResId = a.getResourceId(R.styleable.SeekBarPreference_android_layout, R.layout.preference_widget_seekbar);
        a.recycle();

        setLayoutResource(layoutResId);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The plain SeekBar is hidden in favour of the OPSeekBar. Only the OPSeekBar is
        // null-checked, so the layout must contain R.id.seekbar.
        SeekBar oldSeekBar = view.findViewById(R.id.seekbar);
        oldSeekBar.setVisibility(View.GONE);
        OPSeekBar opSeekBar = view.findViewById(R.id.opseekbar);
        if (opSeekBar != null) {
            opSeekBar.setOnSeekBarChangeListener(this);
            // Max is set before progress so that the bar's range can hold the stored value.
            // Enabled state is copied from the preference on every bind.
            opSeekBar.setMax(max);
            opSeekBar.setProgress(progress);
            opSeekBar.setEnabled(isEnabled());
            opSeekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current progress is the fallback if no stored int exists. Otherwise
        // the default from onGetDefaultValue is unboxed and must be a non-null Integer. With max
        // 100, a default of 30 gives 30, and a default of 150 is clamped to 100.
        setProgress(restorePersistedValue ? getPersistedInt(progress) : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An absent value reads as 0.
        return a.getInt(index, 0);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on key-down and repeat events only.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            // Plus and equals step up by one and minus steps down. updateProgress clamps the
            // result, so at 0 or max the key is still consumed.
            if (keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_EQUALS) {
                setProgress(getProgress() + 1);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                setProgress(getProgress() - 1);
                return true;
            }
        }
        // Key-up events and all other keys are left for other handlers.
        return false;
    }

    /**
     * Sets the maximum value for the SeekBar.
     *
     * @param max The maximum value
     */
    public void setMax(int max) {
        // An equal value returns early with no notifyChanged, and the existing progress is not
        // re-clamped here.
        if (max != this.max) {
            this.max = max;
            notifyChanged();
        }
    }

    /**
     * Sets the current progress of the SeekBar.
     *
     * @param progress The current progress
     */
    public void setProgress(int progress) {
        updateProgress(progress, true);
    }

    private void updateProgress(int progress, boolean notifyChanged) {

        // With max 100, 150 becomes 100, -5 becomes 0 and 40 stays 40.
        if (progress > max) {
            progress = max;
        }
        if (progress < 0) {
            progress = 0;
        }

        // If the clamped value is unchanged, both persisting and notifying are skipped. persistInt
        // only writes when the preference is persistent.
        if (progress != this.progress) {
            this.progress = progress;
            persistInt(progress);
            // False is passed when the value came from the bar itself, which already shows it, so
            // the row is not rebound.
            if (notifyChanged) {
                notifyChanged();
            }
        }
    }

    /**
     * Gets the progress of the SeekBar.
     *
     * @return The progress, between 0 and the maximum value
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Reads the bar's value and, if it differs, asks callChangeListener. If approved, the value is
     * stored without notifyChanged; if vetoed, the bar is set back. For example, with 40 stored
     * and a release at 70, a listener returning false resets the bar to 40.
     */
    void syncFromSeekBar(OPSeekBar seekBar) {
        final int progress = seekBar.getProgress();
        if (progress != this.progress) {
            if (callChangeListener(progress)) {
                updateProgress(progress, false);
            } else {
                seekBar.setProgress(this.progress);
            }
        }
    }

    @Override
    public void onProgressChanged(OPSeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves made outside a drag are synced immediately. Changes with fromUser false,
        // and steps during a drag, are ignored here.
        if (fromUser && (!tracking)) {
            syncFromSeekBar(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(OPSeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(OPSeekBar seekBar) {
        // After a drag, this single sync applies the final value and gives the change listener its
        // one chance to veto it.
        tracking = false;
        if (seekBar.getProgress() != progress) {
            syncFromSeekBar(seekBar);
        }
    }

    @Override
    public CharSequence getSummary() {
        // Always returns null, so no summary text is shown even if a summary was set on the
        // preference.
        return null;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        /*
		 * Suppose a client uses this preference type without persisting. We
		 * must save the instance state so it is able to, for example, survive
		 * orientation changes.
		 */

        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        // Progress and max are saved together, so the restored max still bounds the restored
        // progress.
        final SavedState myState = new SavedState(superState);
        myState.progress = progress;
        myState.max = max;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // This is an exact class match, not instanceof, so any other state type goes straight to
        // the base class.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // The fields are set directly, bypassing updateProgress, so restored values are neither
        // clamped nor persisted. notifyChanged then rebinds the row.
        progress = myState.progress;
        max = myState.max;
        notifyChanged();
    }

    /**
     * Carries progress and max through instance-state saving when the preference is not
     * persistent.
     */
    private static class SavedState extends Preference.BaseSavedState {

        int progress;
        int max;

        /**
         * Reads in the same order that writeToParcel writes: base state first, then progress, then
         * max.
         */
        public SavedState(Parcel source) {
            super(source);

            // Restore this SeekBar's state
            progress = source.readInt();
            max = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // Save this SeekBar's state
            dest.writeInt(progress);
            dest.writeInt(max);
        }

        /**
         * Used when saving, where the two ints are filled in by the caller before the state is
         * written.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Standard creator object using an instance of this class
         */
        public static final Creator<SavedState> CREATOR = new Creator<OPSeekBarPreference.SavedState>() {

            public OPSeekBarPreference.SavedState createFromParcel(Parcel in) {
                return new OPSeekBarPreference.SavedState(in);
            }

            public OPSeekBarPreference.SavedState[] newArray(int size) {
                return new OPSeekBarPreference.SavedState[size];
            }
        };
    }
}
