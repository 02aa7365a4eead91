/*
 * Turns a document reached through a content Uri into plain text, with extract choosing the path
 * by extension. For the three zipped formats, the needed XML entries are pulled out of the archive
 * as byte arrays through zipEntry or readEntry. Each entry is then walked with a pull parser that
 * appends text to a StringBuilder. Paragraph ends become newlines, and spreadsheet cells become
 * tab-separated columns with one line per row. Plain-text extensions are decoded as UTF-8 in one
 * step, and every other extension throws.
 */
package com.bravator.conv;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Extracts plain text from Office Open XML documents (docx/pptx/xlsx) via
 * ZIP + XmlPullParser, and decodes the plain-text formats as UTF-8.
 * Any other extension is rejected with an Arabic error message.
 */
public final class TextExtract {
    private TextExtract() {}

    /** Extracts the text of the document at uri; ext is the lowercase extension without the dot. */
    public static String extract(Context ctx, Uri uri, String ext) throws Exception {
        // Switching on a String throws NullPointerException for a null ext, and matching is exact,
        // so "DOCX" falls to the default branch.
        switch (ext) {
            case "docx": return docx(ctx, uri);
            case "pptx": return pptx(ctx, uri);
            case "xlsx": return xlsx(ctx, uri);
            case "txt": case "md": case "csv": case "json":
            case "xml": case "html": case "log":
                // The whole file is loaded into memory, and decoding by charset name replaces
                // malformed UTF-8 sequences instead of throwing.
                return new String(Io.readAll(ctx, uri), "UTF-8");
            default:
                throw new IllegalArgumentException(
                        "الصيغة ." + ext + " مش مدعومة في النسخة دي");
        }
    }

    // ---- docx: word/document.xml  → <w:t> concatenated, <w:p> = newline ----
    private static String docx(Context ctx, Uri uri) throws Exception {
        byte[] xml = zipEntry(ctx, uri, "word/document.xml");
        // zipEntry returns null when no entry has exactly this name, and that is treated as an
        // invalid document.
        if (xml == null) throw new IllegalStateException("الملف مش docx صالح");
        StringBuilder sb = new StringBuilder();
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new ByteArrayInputStream(xml), "UTF-8");
        int ev;
        while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                String n = p.getName();
                if ("t".equals(n)) {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the loop resumes after the run.
                    String t = p.nextText();
                    if (t != null) sb.append(t);
                } else if ("tab".equals(n)) {
                    sb.append('\t');
                } else if ("br".equals(n)) {
                    sb.append('\n');
                }
            } else if (ev == XmlPullParser.END_TAG && "p".equals(p.getName())) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    // ---- pptx: ppt/slides/slideN.xml (ordered) → <a:t> per slide ----
    private static String pptx(Context ctx, Uri uri) throws Exception {
        // Collect slide entries in numeric order.
        TreeMap<Integer, byte[]> slides = new TreeMap<>();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                String n = e.getName();
                // The first check drops entries in subfolders such as ppt/slides/_rels, because
                // their names do not begin with this prefix.
                if (n.startsWith("ppt/slides/slide") && n.endsWith(".xml")) {
                    // The number is taken from between the prefix and ".xml", so
                    // "ppt/slides/slide12.xml" gives "12". Keying a TreeMap by that int orders
                    // slide10 after slide2, where string order would put it first.
                    String num = n.substring("ppt/slides/slide".length(), n.length() - 4);
                    try {
                        // readEntry stops at the end of the current entry, so the zip stream stays
                        // positioned for the next getNextEntry.
                        slides.put(Integer.parseInt(num), readEntry(z));
                    } catch (NumberFormatException ignore) { /* skip weird names */ }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte[] xml : slides.values()) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new ByteArrayInputStream(xml), "UTF-8");
            int ev;
            while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG && "t".equals(p.getName())) {
                    String t = p.nextText();
                    if (t != null) sb.append(t);
                } else if (ev == XmlPullParser.END_TAG && "p".equals(p.getName())) {
                    sb.append('\n');
                }
            }
            // The extra newline leaves a blank line between slides whose last paragraph already
            // ended one.
            sb.append('\n'); // slide separator
        }
        return sb.toString();
    }

    // ---- xlsx: sharedStrings.xml shared-string table + sheet1.xml rows ----
    private static String xlsx(Context ctx, Uri uri) throws Exception {
        // 1) shared strings table (index → text)
        byte[] ss = zipEntry(ctx, uri, "xl/sharedStrings.xml");
        // The list index is the shared-string number that cells with t="s" refer to, counted from
        // zero in document order.
        List<String> strings = new ArrayList<>();
        if (ss != null) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new ByteArrayInputStream(ss), "UTF-8");
            StringBuilder cur = null;
            int ev;
            while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG && "si".equals(p.getName())) {
                    cur = new StringBuilder();
                } else if (ev == XmlPullParser.START_TAG && "t".equals(p.getName()) && cur != null) {
                    String t = p.nextText();
                    if (t != null) cur.append(t);
                } else if (ev == XmlPullParser.END_TAG && "si".equals(p.getName()) && cur != null) {
                    strings.add(cur.toString());
                    cur = null;
                }
            }
        }
        // 2) sheet1 rows → cells. Only the first sheet is read here.
        byte[] sheet = zipEntry(ctx, uri, "xl/worksheets/sheet1.xml");
        if (sheet == null) throw new IllegalStateException("الملف مش xlsx صالح");
        StringBuilder out = new StringBuilder();
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new ByteArrayInputStream(sheet), "UTF-8");
        StringBuilder row = null;
        boolean firstCell = true;
        int col = 0;
        int ev;
        while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                String n = p.getName();
                if ("row".equals(n)) {
                    row = new StringBuilder();
                    firstCell = true;
                    col = 0;
                } else if ("c".equals(n) && row != null) {
                    // type stays null for cells without a t attribute, and those values are used
                    // as written.
                    String type = p.getAttributeValue(null, "t");
                    // The reference's letters give the column (A = 1), so cells the file omits
                    // still get their tabs.
                    String ref = p.getAttributeValue(null, "r");
                    int at = 0;
                    for (int i = 0; ref != null && i < ref.length(); i++) {
                        char ch = ref.charAt(i);
                        if (ch < 'A' || ch > 'Z') break;
                        at = at * 26 + (ch - 'A' + 1);
                    }
                    // For example, after cells A and B, col is 2. A cell at D gives at = 4, so
                    // this appends one filler tab, the separator below adds another, and column C
                    // is left empty. A ref without letters gives at = 0 and adds nothing.
                    for (; col < at - 1; col++) row.append('\t');
                    String v = null;
                    // cell content: the <v> value; other nested elements are skipped
                    int depth = 1;
                    while (depth > 0) {
                        int e = p.next();
                        if (e == XmlPullParser.START_TAG && "v".equals(p.getName())) {
                            v = p.nextText();
                        } else if (e == XmlPullParser.START_TAG) {
                            depth++;
                        } else if (e == XmlPullParser.END_TAG) {
                            depth--;
                        } else if (e == XmlPullParser.END_DOCUMENT) break;
                    }
                    String val = "";
                    if (v != null) {
                        if ("s".equals(type)) {
                            // A value "2" selects the third shared string, and an unparsable or
                            // out-of-range index falls back to the raw value.
                            try { val = strings.get(Integer.parseInt(v.trim())); }
                            catch (Exception ignore) { val = v; }
                        } else {
                            val = v;
                        }
                    }
                    if (!firstCell) row.append('\t');
                    // Newlines are flattened so that one spreadsheet row stays on one output line.
                    row.append(val.replace('\n', ' '));
                    firstCell = false;
                    col++;
                }
            } else if (ev == XmlPullParser.END_TAG && "row".equals(p.getName()) && row != null) {
                // trim also strips tabs, so empty columns at the start or end of a row are not
                // kept.
                out.append(row.toString().trim()).append('\n');
                row = null;
            }
        }
        return out.toString();
    }

    // ------- helpers -------
    private static byte[] zipEntry(Context ctx, Uri uri, String want) throws Exception {
        // Each call reopens the Uri and scans the archive from the start, so xlsx reads the file
        // twice.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                // Names are compared exactly and the first matching entry wins.
                if (want.equals(e.getName())) return readEntry(z);
            }
            return null;
        }
    }

    /**
     * ZipInputStream returns -1 at the end of the current entry, so this reads exactly one entry.
     * Any other stream is read to its end (Io.readAll).
     */
    static byte[] readEntry(InputStream z) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = z.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
