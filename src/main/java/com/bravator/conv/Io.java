package com.bravator.conv;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/** Reads a whole document through the content resolver. */
final class Io {
    private Io() {}

    /** Returns every byte of the document at uri; the stream is closed afterwards. */
    static byte[] readAll(Context ctx, Uri uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return TextExtract.readEntry(in);
        }
    }
}
