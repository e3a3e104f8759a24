/*
 * Splits a media URL into its scheme, host, last path segment and a fixed set of query parameters,
 * all held in public fields. parseUrl fills an instance from a URL. A field whose parameter is
 * absent or out of range stays null. parseUrl never sets original.
 */
package com.dw.btime.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dw.core.utils.ArrayUtils;
import com.dw.core.utils.V;

import java.util.List;

public class MediaStruct{
    public String url;
    public String scheme;
    public String host;
    public String filename;
    public Integer size;
    public String ext;
    public Integer width;
    public Integer height;
    public String unid;
    public String ensig;
    public Long expires;
    public boolean original;

    public static @Nullable MediaStruct parseUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url))
            return null;
        Uri uri = Uri.parse(url);
        MediaStruct structure = new MediaStruct();
        structure.setUrl(url);
        structure.setScheme(uri.getScheme());
        structure.setHost(uri.getHost());
        List<String> pathSegmentList = uri.getPathSegments();
        if (ArrayUtils.isNotEmpty(pathSegmentList)) {
            structure.setFilename(pathSegmentList.get(pathSegmentList.size() - 1));
        }
        try {
            // A missing size defaults to -1 and leaves the field null, while an explicit 0 is
            // kept.
            int size = V.ti(uri.getQueryParameter("size"), -1);
            if (size > -1)
                structure.setSize(size);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        try {
            // ext, unid and ensig are stored even when absent, as null.
            String ext = uri.getQueryParameter("ext");
            structure.setExt(ext);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        try {
            // Width and height must be positive; zero or negative values count as absent.
            int w = V.ti(uri.getQueryParameter("w"), 0);
            if(w>0)
                structure.setW(w);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        try {
            int h = V.ti(uri.getQueryParameter("h"), 0);
            if(h>0)
                structure.setH(h);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        // The long names width and height are read only when w or h left the field null.
        if (structure.getW() == null) {
            try {
                int w = V.ti(uri.getQueryParameter("width"), 0);
                if(w>0)
                    structure.setW(w);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        if (structure.getH() == null) {
            try {
                int h = V.ti(uri.getQueryParameter("height"), 0);
                if(h>0)
                    structure.setH(h);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        try {
            String unid = uri.getQueryParameter("unid");
            structure.setUnid(unid);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        try {
            String ensig = uri.getQueryParameter("ensig");
            structure.setEnsig(ensig);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        try {
            // expires is kept only when it is greater than 0.
            long expires = V.tl(uri.getQueryParameter("expires"), -1L);
            if (expires > 0) structure.setExpires(expires);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        return structure;
    }

    public String getEnsig() {
        return ensig;
    }

    public Long getExpires() {
        return expires;
    }

    public String getExt() {
        return ext;
    }

    public String getFilename() {
        return filename;
    }

    public String getHost() {
        return host;
    }

    public String getScheme() {
        return scheme;
    }

    public Integer getSize() {
        return size;
    }

    public String getUnid() {
        return unid;
    }

    public String getUrl() {
        return url;
    }

    public void setEnsig(String ensig) {
        this.ensig = ensig;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setUnid(String unid) {
        this.unid = unid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * getW, setW, getH and setH access the width and height fields.
     */
    public Integer getW() {
        return width;
    }

    public void setW(Integer width) {
        this.width = width;
    }

    public Integer getH() {
        return height;
    }

    public void setH(Integer height) {
        this.height = height;
    }

    /**
     * parseUrl never assigns this, so it stays false unless a caller sets it.
     */
    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }
}
