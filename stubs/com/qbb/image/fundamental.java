// Stands in for the maker's native image library (libfundamental): image format sniffing only.
package com.qbb.image;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an image's format from its first bytes.
 */
public class fundamental {
    public static final int T_UNKNOWN = 0;
    public static final int T_JPEG = 1;
    public static final int T_PNG = 2;
    public static final int T_GIF = 3;
    public static final int T_BMP = 4;
    public static final int T_HEIF = 5;

    public static int getimagefomat(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return sniff(in);
        }
    }

    public static int getimagefomat(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            return sniff(in);
        }
    }

    private static int sniff(InputStream in) throws IOException {
        byte[] h = new byte[12];
        int n = 0;
        int r;
        while (n < h.length && (r = in.read(h, n, h.length - n)) > 0) {
            n += r;
        }
        if (n >= 3 && (h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8 && (h[2] & 0xff) == 0xFF) {
            return T_JPEG;
        }
        if (n >= 4 && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
            return T_PNG;
        }
        if (n >= 3 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F') {
            return T_GIF;
        }
        if (n >= 2 && h[0] == 'B' && h[1] == 'M') {
            return T_BMP;
        }
        if (n >= 12 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') {
            String brand = new String(h, 8, 4, "US-ASCII");
            if (brand.startsWith("hei") || brand.startsWith("hev") || brand.equals("mif1") || brand.equals("msf1")) {
                return T_HEIF;
            }
        }
        return T_UNKNOWN;
    }
}
