package com.bravator.conv;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example caller: prints the text of each file named in -Dfiles (comma-separated), or the error.
 * mvn -q test -Dtest=ExtractExample -Dfiles=a.docx,b.xlsx
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractExample {
    @Test
    public void run() {
        for (String path : System.getProperty("files", "").split(",")) {
            if (path.isEmpty()) continue;
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            System.out.println("== " + path);
            try {
                System.out.println(TextExtract.extract(RuntimeEnvironment.getApplication(),
                        Uri.fromFile(new File(path)), ext));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
