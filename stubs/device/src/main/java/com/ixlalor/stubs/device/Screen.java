package com.ixlalor.stubs.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device launcher: what a person sees. Lists the visible views of the windows the app added through
 * WindowManager (overlays), of the top activity and of the dialogs shown over it (texts, buttons, switches, progress, with view ids; a second view of the same
 * id is {@code id#2}), the posted notifications with their actions, and finds the view a command
 * names.
 */
final class Screen {
    /** One visible view with the name a command uses for it. */
    static final class Item {
        final View view;
        final String name;
        final String line;

        Item(View view, String name, String line) {
            this.view = view;
            this.name = name;
            this.line = line;
        }
    }

    private Screen() {
    }

    /** The visible views of the overlays and the dialogs (topmost first), then of the activity. */
    static List<Item> items(List<View> overlays, Activity activity, List<Dialog> dialogs) {
        List<Item> items = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();
        for (View overlay : overlays) {
            walk(overlay, items, seen);
        }
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            walk(dialogs.get(i).getWindow().getDecorView(), items, seen);
        }
        if (activity != null) {
            walk(activity.getWindow().getDecorView(), items, seen);
        }
        return items;
    }

    private static void walk(View view, List<Item> items, Map<String, Integer> seen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String describe = describe(view);
        if (describe != null) {
            String id = idName(view);
            String base = id != null ? id : textOf(view);
            int n = seen.merge(base, 1, Integer::sum);
            String name = n == 1 ? base : base + "#" + n;
            items.add(new Item(view, name, (id != null ? "#" + name : "") + " " + describe));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!offPage(group, group.getChildAt(i))) {
                    walk(group.getChildAt(i), items, seen);
                }
            }
        }
    }

    /** A page of a view pager that is scrolled out of sight. */
    private static boolean offPage(ViewGroup group, View child) {
        return group.getClass().getName().endsWith(".ViewPager") && group.getWidth() > 0
                && (child.getRight() <= group.getScrollX() || child.getLeft() >= group.getScrollX() + group.getWidth());
    }

    /** What the view shows, or null for a view that shows nothing of its own. */
    private static String describe(View view) {
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) view;
            return (b.isChecked() ? "[x] " : "[ ] ") + quote(b.getText()) + state;
        }
        if (view instanceof EditText) {
            EditText e = (EditText) view;
            return "[edit] " + quote(e.getText()) + (e.getText().length() == 0 && e.getHint() != null
                    ? " hint " + quote(e.getHint()) : "") + state;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText() == null || t.getText().length() == 0) {
                return null;
            }
            return (t.isClickable() ? "[button] " : "") + quote(t.getText()) + state;
        }
        if (view instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) view;
            return p.isIndeterminate() ? "[busy]" : "[progress " + p.getProgress() + "/" + p.getMax() + "]";
        }
        if (view instanceof ImageView && (view.isClickable() || view.getContentDescription() != null)) {
            return "[image" + (view.isClickable() ? " button" : "") + "]"
                    + (view.getContentDescription() != null ? " " + quote(view.getContentDescription()) : "") + state;
        }
        if (view.isClickable() && idName(view) != null && !(view instanceof ViewGroup && hasText(view))) {
            return "[clickable]" + state;
        }
        return null;
    }

    private static boolean hasText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || id <= 0) {
            return null;
        }
        try {
            Resources r = view.getResources();
            String pkg = r.getResourcePackageName(id);
            String entry = r.getResourceEntryName(id);
            return "android".equals(pkg) ? "android:" + entry : entry;
        } catch (Resources.NotFoundException e) {
            return String.format("0x%08x", id);
        }
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        return view.getClass().getSimpleName();
    }

    static String quote(CharSequence text) {
        return "\"" + String.valueOf(text).replace("\n", "\\n") + "\"";
    }

    /**
     * The windows the app added through WindowManager itself (system window types, such as a
     * full-screen overlay), topmost first; activities and dialogs are not among them.
     */
    static List<View> overlays(Context context) {
        List<View> overlays = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                overlays.add(0, view);
            }
        }
        return overlays;
    }

    /** The first visible view pager in the windows (topmost first), or the one of that id. */
    static View pager(List<View> windows, String id) {
        for (View window : windows) {
            View found = pager(window, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View pager(View view, String id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getClass().getName().endsWith(".ViewPager") && (id == null || id.equals(idName(view)))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = pager(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view named by a command: an id (id#N for the N-th) or the text it shows. */
    static View find(List<Item> items, String name) {
        for (Item item : items) {
            if (item.name.equals(name)) {
                return item.view;
            }
        }
        for (Item item : items) {
            if (item.view instanceof TextView && String.valueOf(((TextView) item.view).getText()).equals(name)) {
                return item.view;
            }
        }
        for (Item item : items) {
            if (item.view instanceof TextView && String.valueOf(((TextView) item.view).getText()).contains(name)) {
                return item.view;
            }
        }
        return null;
    }

    /** Taps the view: the view itself if it takes clicks, else the nearest parent or list item that does. */
    static boolean tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (!v.isEnabled()) {
                return false;
            }
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsListView && v.hasOnClickListeners())) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.isClickable() || v.hasOnClickListeners() || v instanceof CompoundButton) {
                return v.performClick();
            }
        }
        return false;
    }

    /** One notification in lines: title, text, progress, actions. */
    static String notification(int index, StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        Bundle x = n.extras;
        StringBuilder s = new StringBuilder(" (" + index + ") ");
        s.append(quote(x.getCharSequence(Notification.EXTRA_TITLE)));
        CharSequence text = x.getCharSequence(Notification.EXTRA_TEXT);
        if (text != null) {
            s.append(" ").append(quote(text));
        }
        CharSequence big = x.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (big != null && !big.toString().equals(String.valueOf(text))) {
            s.append(" ").append(quote(big));
        }
        if (x.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
            s.append(" [busy]");
        } else if (x.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            s.append(" [progress ").append(x.getInt(Notification.EXTRA_PROGRESS)).append('/')
                    .append(x.getInt(Notification.EXTRA_PROGRESS_MAX)).append(']');
        }
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            s.append(" ongoing");
        }
        s.append(" id ").append(sbn.getId());
        if (n.actions != null) {
            for (int i = 0; i < n.actions.length; i++) {
                s.append("\n     action ").append(i + 1).append(": ").append(quote(n.actions[i].title));
            }
        }
        return s.toString();
    }
}
