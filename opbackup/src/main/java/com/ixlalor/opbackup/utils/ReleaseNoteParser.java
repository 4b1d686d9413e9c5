/*
 * Turns release-note text into display sections and link text. parse runs splitLines, which drops
 * blank lines, and then buildSections, which sorts each line by its markers into heading, section,
 * link or item lines. linkifyText renders a "[text]{url}" line as a spannable with a URLSpan.
 * extractTitle reads a '#'-marked title from the first non-blank line.
 */
package com.ixlalor.opbackup.utils;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser that extracts text blocks from the full release note string or text blocks.
 *
 */
public class ReleaseNoteParser {

    /**
     * One parsed block: a title for heading and section lines, content for a link line, and item
     * lines. A block started by an item line is never given a type, so it keeps the int default 0
     * (TYPE_HEADING) and a null title.
     */
    public static class ReleaseNoteSection {
        public static final int TYPE_HEADING = 0;
        public static final int TYPE_LINK = 1;
        public static final int TYPE_SECTION = 2;

        private String title;
        private List<String> items;
        private int type;
        private String content;

        public int getType() {
            return type;
        }

        public void setType(final int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(final String content) {
            this.content = content;
        }

        public List<String> getItems() {
            return items;
        }

        public void setItems(final List<String> items) {
            this.items = items;
        }

        /**
         * Creates the list on first use, so getItems returns null for a block with no items.
         */
        public void addItem(final String item) {
            if (null == this.items) {
                this.items = new ArrayList<>();
            }
            this.items.add(item);
        }
    }

    /**
     * Extract content items from the text content and build content list base on the rules.
     *
     * @param text
     *         The text to parse.
     * @return The parsed content items.
     * @throws IOException
     */
    public static List<ReleaseNoteSection> parse(final String text) throws IOException {
        // Returns null when the text is null, empty or made only of blank lines.
        final List<String> lines = splitLines(text);
        return buildSections(lines);
    }

    private static List<String> splitLines(final String text) throws IOException {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        final List<String> lines = new ArrayList<>();
        // The text is encoded to UTF-8 bytes and read back with the same charset, so readLine
        // splits on \n, \r or \r\n.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(text.getBytes(Charset
                .forName("UTF-8"))), Charset.forName("UTF-8")));

        String line = null;
        while (null != (line = bufferedReader.readLine())) {
            // Whitespace-only lines are skipped, but the lines that are kept are not trimmed.
            if (line.trim().equals("")) {
                continue;
            }
            lines.add(line);
        }
        return lines;
    }

    private static List<ReleaseNoteSection> buildSections(final List<String> lines) {
        if (null == lines || lines.isEmpty()) {
            return null;
        }

        ReleaseNoteSection sectionItem = null;
        List<ReleaseNoteSection> sections = new ArrayList<>();
        for (String line : lines) {
            // Order matters: every "###" line also contains "##" and "#", so the longer marker
            // must be tested first. replace removes every marker occurrence but keeps the spaces,
            // e.g. "### Camera" gives the title " Camera".
            if (-1 != line.indexOf("###")) {
                sectionItem = new ReleaseNoteSection();
                sectionItem.setType(ReleaseNoteSection.TYPE_SECTION);
                sectionItem.setTitle(line.replace("###", ""));
                sections.add(sectionItem);
            } else if (-1 != line.indexOf("##")) {
                sectionItem = new ReleaseNoteSection();
                sectionItem.setType(ReleaseNoteSection.TYPE_HEADING);
                sectionItem.setTitle(line.replace("##", ""));
                sections.add(sectionItem);
            } else if (-1 != line.indexOf("•")) {
                if (null == sectionItem) {
                    sectionItem = new ReleaseNoteSection();
                    sections.add(sectionItem);
                }
                sectionItem.addItem(line);
            } else if (-1 != line.indexOf("[") && -1 != line.indexOf("]") && -1 != line.indexOf("{")
                    && -1 != line.indexOf("}")) {
                // A link line needs '[', ']', '{' and '}' anywhere in it. A link line starting
                // with "[ota video]" ends parsing and drops every later line.
                if(line.startsWith("[ota video]")) {
                    break;
                }
                sectionItem = new ReleaseNoteSection();
                sections.add(sectionItem);
                sectionItem.setType(ReleaseNoteSection.TYPE_LINK);
                sectionItem.setContent(line);
            } else if (-1 != line.indexOf("\\") || -1 != line.indexOf("#")) {
                continue;
            } else {
                // Example: "## System", "• Faster boot" and "Plain note" give one heading titled "
                // System" that holds both later lines as items.
                if (null == sectionItem) {
                    sectionItem = new ReleaseNoteSection();
                    sections.add(sectionItem);
                }
                sectionItem.addItem(line);
            }
        }

        return sections;
    }

    /**
     * Find the instances of matching linked texts and create the linked text strings with
     * style span to be used as texts for content items.
     *
     * @param text
     *         The text to be converted to html with appropriate links and spans.
     */
    public static SpannableStringBuilder linkifyText(final String text) {
        // Uses the first '[', ']', '{' and '}'. Example: "See [docs]{u} now" gives "See <a
        // href="u">docs</a> now", and any text between ']' and '{' is dropped. A missing '[', ']'
        // or '}' makes substring throw StringIndexOutOfBoundsException.
        final int textIndex = text.indexOf('[');
        final String textToDisplay = text.substring(textIndex + 1, text.indexOf(']'));
        final String textBeforeTag = text.substring(0, textIndex);
        final int linkStartTagIndex = text.indexOf('{');
        final int linkEndTagIndex = text.indexOf('}');
        final String linkUrl = text.substring(linkStartTagIndex + 1, linkEndTagIndex);
        String endTag = "";
        // Text after '}' is kept only when '}' is not the last character; otherwise endTag stays
        // empty.
        if (linkEndTagIndex < (text.length() - 1)) {
            endTag = text.substring(linkEndTagIndex + 1);
        }
        final String htmlPrefix = "<a href=\"";
        final String htmlPostfix = "\">";
        final String htmlEnd = "</a>";
        final String htmlOutputString =
                textBeforeTag + htmlPrefix + linkUrl + htmlPostfix + textToDisplay + htmlEnd
                        + endTag;

        final Spannable spanned = (Spannable) Html.fromHtml(htmlOutputString);
        final URLSpan[] currentSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(spanned);
        // Clearing every span and then adding fresh URLSpans at the same offsets leaves only the
        // link spans.
        spannableBuilder.clearSpans();
        for (final URLSpan span : currentSpans) {
            final URLSpan newSpan = new URLSpan(span.getURL());
            final int start = spanned.getSpanStart(span);
            final int end = spanned.getSpanEnd(span);
            spannableBuilder.setSpan(newSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableBuilder;
    }

    public static String extractTitle(String text) {
        String title = null;
        try {
            final List<String> lines = splitLines(text);
            if (null != lines && !lines.isEmpty()) {
                title = lines.get(0);
                // Only a line with '#' but no "##" counts as a title, with every '#' removed:
                // "#Notes" gives "Notes", while "## Notes" or a line without '#' gives null.
                if(-1 != title.indexOf("###") || -1 != title.indexOf("##")){
                    title = null;
                }else if(-1 != title.indexOf("#")){
                    title = title.replace("#","");
                }else{
                    title = null;
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        return title;
    }
}
