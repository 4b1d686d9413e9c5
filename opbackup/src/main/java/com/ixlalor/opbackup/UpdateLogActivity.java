/*
 * Shows the release notes stored for the current display version as a vertical list of views.
 * parseUpdateLog splits the stored text into lines, classifies each by the markers it contains and
 * posts one Message per line to handler. The handler inflates the matching layout for each message
 * and appends it to contentLayout. Because the handler is bound to the UI thread's looper, the
 * views are added after onCreate returns, in the order the lines were read. Margin lines only set
 * pendingTopMargin, which the next added view takes and then clears; with nothing stored, the
 * no_update view is shown instead.
 */
package com.ixlalor.opbackup;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.ReleaseNoteParser;

public class UpdateLogActivity  extends BaseActivity {

    private LayoutInflater layoutInflater;
    private LinearLayout contentLayout;
    private LinearLayout.LayoutParams layoutParams;
    private int dividerHeight;
    /**
     * Top margin for the next view added; set by MSG_MARGIN, then used and reset to 0 by every
     * view-adding case, and reset by MSG_RESET.
     */
    private int pendingTopMargin = 0;

    /**
     * Message codes: parseUpdateLog picks one per line and the handler's switch maps each to a
     * layout or a margin change.
     */
    private final int MSG_RESET = 1;
    private final int MSG_TITLE_LEVEL_2 = 2;
    private final int MSG_TITLE_LEVEL_3 = 3;
    private final int MSG_LIST_ITEM = 4;
    private final int MSG_MARGIN = 5;
    private final int MSG_CONTENT = 6;
    private final int MSG_RICH_CONTENT = 7;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View view ;
            // A new LayoutParams per message keeps each view's top margin independent; it shadows
            // the field of the same name.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            switch (msg.what) {
                case MSG_TITLE_LEVEL_2:
                    // title_level_2 must inflate to a TextView, and list_item below to a
                    // RichTextView, or the casts throw.
                    view = layoutInflater.inflate(R.layout.title_level_2, null);
                    ((TextView) view).setText(msg.getData().getString("value"));
                    layoutParams.topMargin = pendingTopMargin;
                    contentLayout.addView(view, layoutParams);
                    pendingTopMargin = 0;
                    break;
                case MSG_TITLE_LEVEL_3:
                    view = layoutInflater.inflate(R.layout.title_level_3, null);
                    ((TextView) view).setText(msg.getData().getString("value"));
                    layoutParams.topMargin = pendingTopMargin;
                    contentLayout.addView(view, layoutParams);
                    pendingTopMargin = 0;
                    break;
                case MSG_LIST_ITEM:
                    view =  layoutInflater.inflate(R.layout.list_item, null);
                    ((RichTextView)view).setText(msg.getData().getString("value"));
                    layoutParams.topMargin = pendingTopMargin;
                    contentLayout.addView(view, layoutParams);
                    pendingTopMargin = 0;
                    break;
                case MSG_RICH_CONTENT:
                    TextView textView = (TextView) layoutInflater.inflate(R.layout.content, null);
                    final CharSequence markupText
                            = ReleaseNoteParser.linkifyText(msg.getData().getString("value"));
                    textView.setText(markupText);
                    // The links that linkifyText builds respond to taps only because
                    // LinkMovementMethod is set.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    layoutParams.topMargin = pendingTopMargin;
                    contentLayout.addView(textView, layoutParams);
                    pendingTopMargin = 0;
                    break;

                case MSG_CONTENT:
                    view =  layoutInflater.inflate(R.layout.content, null);
                    ((TextView)view).setText(msg.getData().getString("value"));
                    layoutParams.topMargin = pendingTopMargin;
                    contentLayout.addView(view, layoutParams);
                    pendingTopMargin = 0;
                    break;
                case MSG_MARGIN:
                    int num = msg.getData().getInt("value");
                    // The count is the raw line length: with a 3 px dividerHeight, a line of four
                    // backslashes gives the next view a 12 px margin, and a second margin line
                    // before any view replaces the first rather than adding to it.
                    pendingTopMargin = dividerHeight * num;
                    break;
                case MSG_RESET:
                    // Single '#' lines add no view and only reset the pending margin
                    pendingTopMargin = 0;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_update_log);
        setupStatusBar();
        setupActionBar();

        layoutInflater = LayoutInflater.from(this);
        contentLayout = findViewById(R.id.parent);
        // getDimension returns pixels as a float and the cast truncates, so 1.5 px becomes 1.
        dividerHeight = (int)getResources().getDimension(R.dimen.divide_line_height);

        //Fill layout parameters
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        //Parse
        AppPreferences upgradeHelper = new AppPreferences(this);
        // The notes are stored with the display version as key; a missing entry gives null, which
        // parseUpdateLog shows as the empty state.
        String aboutStr = upgradeHelper.getStringOrDefault(DeviceInfoUtils.getDisplayVersion(), null);
        parseUpdateLog(aboutStr);
    }

    private void setupStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_status_bg));
        // oem_black_mode is read from system settings with 0 as the default; dark status-bar icons
        // are requested only when it is 0.
        int value = Settings.System.getInt(getContentResolver(), "oem_black_mode", 0);

        if (value == 0) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(0,
                    (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.upgrade_log);
        }
    }

    /**
     * Lines are tested in a fixed order and the first match wins, so "###" is checked before "##"
     * and "#", since indexOf also finds "#" inside "###". Markers count anywhere in the line and
     * replace strips every occurrence: "## New *features" becomes the level-2 title " New
     * *features".
     */
    private void parseUpdateLog(String aboutStr) {
        if(aboutStr == null  || aboutStr.length() == 0) {
            findViewById(R.id.no_update).setVisibility(View.VISIBLE);
            return;
        }

        int length = aboutStr.length();
        int start = 0;
        // A text with no newline is a single line.
        int end = aboutStr.indexOf("\n", start);
        if (end == -1) {
            end = length;
        }
        String line = null;
        while(end != -1){
            line = aboutStr.substring(start, end);
            if(line.indexOf("###") != -1) {
                // Message.obtain reuses pooled messages; each carries its line text, or for
                // MSG_MARGIN the line length, under the key "value".
                Message message = Message.obtain();
                message.what = MSG_TITLE_LEVEL_3;
                Bundle bundle = new Bundle();
                bundle.putString("value", line.replace("###", ""));
                message.setData(bundle);
                handler.sendMessage(message);
            } else if(line.indexOf("##") != -1){
                Message message = Message.obtain();
                message.what = MSG_TITLE_LEVEL_2;
                Bundle bundle = new Bundle();
                bundle.putString("value", line.replace("##", ""));
                message.setData(bundle);
                handler.sendMessage(message);
            } else if (line.indexOf("#") != -1) {
                Message message = Message.obtain();
                message.what = MSG_RESET;
                Bundle bundle = new Bundle();
                bundle.putString("value", line.replace("#", ""));
                message.setData(bundle);
                handler.sendMessage(message);
            } else if (line.indexOf("*") != -1) {
                Message message = Message.obtain();
                message.what = MSG_LIST_ITEM;
                Bundle bundle = new Bundle();
                bundle.putString("value", line.replace("*", ""));
                message.setData(bundle);
                handler.sendMessage(message);
            } else if (line.indexOf("\\") != -1) {
                Message message = Message.obtain();
                message.what = MSG_MARGIN;
                Bundle bundle = new Bundle();
                bundle.putInt("value", line.length());
                message.setData(bundle);
                handler.sendMessage(message);
            } else if (line.indexOf("[") != -1 && line.indexOf("]") != -1 
                        && line.indexOf("{") != -1 && line.indexOf("}") != -1) {
                // Parsing stops at the video entry
                if (line.startsWith("[ota video]")) {
                    // Messages already sent are still handled, so lines above the video entry are
                    // shown and everything after it is dropped.
                    return;
                }
                // A line counts as rich content when it contains all four of [ ] { } anywhere; the
                // whole line is sent unchanged for linkifyText.
                Message message = Message.obtain();
                message.what = MSG_RICH_CONTENT;
                Bundle bundle = new Bundle();
                bundle.putString("value", line);
                message.setData(bundle);
                handler.sendMessage(message);
            } else {
                // Any other line, including an empty one between two newlines, becomes a plain
                // content view.
                Message message = Message.obtain();
                message.what = MSG_CONTENT;
                Bundle bundle = new Bundle();
                bundle.putString("value", line);
                message.setData(bundle);
                handler.sendMessage(message);
            }

            // After the last newline, any remaining text gets end = length; if the text ends with
            // a newline, end stays -1 and the loop stops, so "a\nb" gives "a" and "b" while "a\n"
            // gives only "a".
            start = end + 1;
            end = aboutStr.indexOf("\n", start);
            if (end == -1) {
                if (start < length) {
                    end = length;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Only the home item is handled; every other item returns false.
        return false;
    }
}
