/*
 * Checks text extraction by writing small zip archives, or one plain file, into a temporary folder
 * and passing their file URI and an extension to TextExtract.extract, with Robolectric supplying
 * the application context. Each test pins the output layout for one format: docx paragraphs, pptx
 * slides, the xlsx first sheet, and UTF-8 text. The last test pins the exception types and exact
 * messages for unsupported extensions and for archives missing their main part.
 */
package com.bravator.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextExtractTest {
    /**
     * Opens a document body; each docx test closes both body and document itself.
     */
    private static final String W = "<w:document xmlns:w=\"urn:w\"><w:body>";
    /**
     * Opens a slide root that declares both prefixes; pptx tests append paragraphs and the closing
     * tag.
     */
    private static final String A = "<p:sld xmlns:p=\"urn:p\" xmlns:a=\"urn:a\">";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entries alternate name and content, so an odd count throws at entries[i + 1]; no entries
     * still writes a valid empty zip.
     */
    private String extract(String ext, String... entries) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // entries are name, content pairs, written in the given order
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return TextExtract.extract(RuntimeEnvironment.getApplication(), Uri.fromFile(f), ext);
    }

    @Test
    public void docxGivesALinePerParagraphWithTabsAndBreaks() throws Exception {
        assertEquals("a\tb\nc\n\nd\n", extract("docx", "word/document.xml", W
                + "<w:p><w:r><w:t>a</w:t><w:tab/><w:t>b</w:t><w:br/><w:t>c</w:t></w:r></w:p>"
                + "<w:p/><w:p><w:r><w:t>d</w:t></w:r></w:p></w:body></w:document>"));
    }

    @Test
    public void pptxGivesSlidesInNumberOrderWithABlankLineBetween() throws Exception {
        // slide10 is written before slide2, yet output follows slide number (2, then 10) rather
        // than name order, skips the rels entry, and ends every slide with a blank line.
        assertEquals("two\nlines\n\nten\n\n", extract("pptx",
                "ppt/slides/slide10.xml", A + "<a:p><a:t>ten</a:t></a:p></p:sld>",
                "ppt/slides/_rels/slide2.xml.rels", "<x/>",
                "ppt/slides/slide2.xml", A + "<a:p><a:t>two</a:t></a:p><a:p><a:t>lines</a:t></a:p></p:sld>"));
    }

    @Test
    public void xlsxGivesFirstSheetRowsWithSharedStrings() throws Exception {
        // Only sheet1 is read although sheet2 comes first; index 1 joins the runs "Hel" and "lo",
        // the formula cell gives its cached 42, and the empty cell leaves no trailing tab.
        assertEquals("Hello\t42\nx\n", extract("xlsx",
                "xl/sharedStrings.xml", "<sst><si><t>x</t></si><si><r><t>Hel</t></r><r><t>lo</t></r></si></sst>",
                "xl/worksheets/sheet2.xml", "<worksheet><sheetData><row><c><v>no</v></c></row></sheetData></worksheet>",
                "xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                        + "<row><c t=\"s\"><v>1</v></c><c><f>6*7</f><v>42</v></c></row>"
                        + "<row><c t=\"s\"><v>0</v></c><c/></row></sheetData></worksheet>"));
    }

    @Test
    public void xlsxFallsBackToRawIndexAndFlattensCellNewlines() throws Exception {
        // Index 7 has no shared string, so the raw "7" is kept; the newline inside string 0
        // becomes a space.
        assertEquals("7\ta b\n", extract("xlsx",
                "xl/sharedStrings.xml", "<sst><si><t>a\nb</t></si></sst>",
                "xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                        + "<row><c t=\"s\"><v>7</v></c><c t=\"s\"><v>0</v></c></row></sheetData></worksheet>"));
    }

    @Test
    public void plainTextIsDecodedAsUtf8() throws Exception {
        // Non-Latin text must come back byte-for-byte, newlines included.
        String text = "مرحبا بالعالم\nHello, world\n";
        File f = tmp.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(text, TextExtract.extract(RuntimeEnvironment.getApplication(), Uri.fromFile(f), "txt"));
    }

    @Test
    public void rejectsOtherFormatsAndZipsWithoutTheirPart() {
        // An unknown extension fails with IllegalArgumentException naming the extension, even
        // though the zip exists.
        assertEquals("الصيغة .pdf مش مدعومة في النسخة دي",
                assertThrows(IllegalArgumentException.class, () -> extract("pdf")).getMessage());
        // A zip lacking the format's main part fails with IllegalStateException naming the format.
        assertEquals("الملف مش docx صالح",
                assertThrows(IllegalStateException.class, () -> extract("docx", "a.txt", "a")).getMessage());
        assertEquals("الملف مش xlsx صالح",
                assertThrows(IllegalStateException.class, () -> extract("xlsx", "a.txt", "a")).getMessage());
    }
}
