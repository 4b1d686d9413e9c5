/*
 * Checks ReleaseNoteParser on one note text: the title, the sections it builds, and the turning of
 * bracketed links into URL spans.
 */
package com.ixlalor.opbackup.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import com.ixlalor.opbackup.utils.ReleaseNoteParser.ReleaseNoteSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The release-note format that the main screen and the update log show. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseNoteParserTest {

    /**
     * One line of each kind: a single-# title, a ## heading, a ### section, bullet items, a line
     * with a backslash, an inline link, and a line that is only a link; the bullet after that last
     * line is not collected into any section.
     */
    private static final String NOTES = "#OxygenOS 11.0.2\n"
            + "##System\n"
            + "• Improved stability\n"
            + "\n"
            + "###Camera\n"
            + "• Sharper photos\n"
            + "a \\ skipped line\n"
            + "See [notes]{https://example.test/n} now\n"
            + "[ota video]{https://example.test/v}\n"
            + "• never reached\n";

    @Test
    public void parsesTitleHeadingsSectionsItemsAndLinks() throws Exception {
        assertEquals("OxygenOS 11.0.2", ReleaseNoteParser.extractTitle(NOTES));
        // With no single-# line there is no title.
        assertNull(ReleaseNoteParser.extractTitle("##Only a heading"));

        List<ReleaseNoteSection> sections = ReleaseNoteParser.parse(NOTES);
        // the title line has a single '#', which is skipped like a backslash line
        assertEquals(3, sections.size());
        assertEquals(ReleaseNoteSection.TYPE_HEADING, sections.get(0).getType());
        assertEquals("System", sections.get(0).getTitle());
        // The bullet text is kept whole, bullet included.
        assertEquals(List.of("• Improved stability"), sections.get(0).getItems());
        assertEquals(ReleaseNoteSection.TYPE_SECTION, sections.get(1).getType());
        // Neither the backslash line nor the inline-link line becomes an item of this section.
        assertEquals(List.of("• Sharper photos"), sections.get(1).getItems());
        assertEquals(ReleaseNoteSection.TYPE_LINK, sections.get(2).getType());
        // A link section has no item list at all, not an empty one.
        assertNull(sections.get(2).getItems());
        // Text of only whitespace gives null, not an empty list.
        assertNull(ReleaseNoteParser.parse(" \n\t\n"));
    }

    @Test
    public void linkLineBecomesOneUrlSpan() {
        SpannableStringBuilder text = ReleaseNoteParser.linkifyText("See [notes]{https://example.test/n} now");
        // The bracket text stays and the braced URL is dropped.
        assertEquals("See notes now", text.toString());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertEquals("https://example.test/n", spans[0].getURL());
        // The span starts at 4, just after "See ", and covers "notes".
        assertEquals(4, text.getSpanStart(spans[0]));
        // the app's resources come from the aapt-built apk
        assertEquals("System updates", RuntimeEnvironment.getApplication().getString(com.ixlalor.opbackup.R.string.app_name));
    }
}
