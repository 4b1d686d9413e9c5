/*
 * Declares only a context constructor and accessors for a row's five parts; subclasses must supply
 * ViewGroup's abstract onLayout and decide which parts exist, so each getter's result needs a null
 * check before use.
 */
package com.ixlalor.lib.widget.listitem;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A list row with an optional icon, primary and secondary text, stamp and action button; parts
 * that the row does not have are null. ListItemBuilder builds them.
 */
public abstract class OPListitem extends ViewGroup {

    public OPListitem(Context context) {
        super(context);
    }

    public abstract TextView getPrimaryText();

    public abstract TextView getSecondaryText();

    public abstract TextView getStamp();

    public abstract ImageView getIcon();

    public abstract ImageView getActionButton();
}
