/*
 * Holds an ETag and an expiration timestamp for a cached resource and persists them as
 * "etag,expirationTs" in a small text file at filePath. load() resets both to null and 0 when the
 * file cannot be read. It also deletes the file when the content does not split into exactly two
 * fields or the timestamp does not parse. save() writes the current pair back.
 */
package com.melravo.sdk.common;

import java.io.IOException;
import java.util.Locale;

public class CacheInfo {

    private String filePath;
    private long expirationTs;
    private String etag;

    public CacheInfo(String filePath) {
        this.filePath = filePath;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }

    public void setExpirationTs(long expirationTs) {
        this.expirationTs = expirationTs;
    }

    public boolean isExpired() {
        // The reset value 0 is always in the past, so an entry that failed to load counts as
        // expired.
        return expirationTs < System.currentTimeMillis();
    }

    public boolean hasEtag() {
        return etag != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CacheInfo{");
        sb.append("etag='").append(etag).append('\'');
        sb.append(", expirationTs=").append(expirationTs);
        sb.append('}');
        return sb.toString();
    }

    public void load() {
        String[] fields;
        try {
            fields = FileUtils.readFileToString(filePath).split(",");
        } catch (Exception e) {
            // the file read rethrows IOException without declaring it; anything else propagates
            if (!(e instanceof IOException)) {
                throw e;
            }
            etag = null;
            expirationTs = 0;
            return;
        }
        // An etag that itself contains a comma gives more than two fields, so that file is
        // discarded on load.
        if (fields.length != 2) {
            deleteFile();
            etag = null;
            expirationTs = 0;
            return;
        }
        etag = fields[0];
        // save() formats a null etag with %s as the text "null", so load maps that text back to
        // null.
        if (etag.equals("null")) etag = null;
        try {
            expirationTs = Long.valueOf(fields[1]);
        } catch (NumberFormatException e) {
            Logger.logError("Got invalid expiration time: " + fields[1]);
            expirationTs = 0;
            deleteFile();
        }
    }

    public void save() {
        // Locale.ENGLISH keeps the digits ASCII so that Long.valueOf in load() can parse them
        // back.
        String content = String.format(Locale.ENGLISH, "%s,%d", etag, expirationTs);
        FileUtils.writeFile(filePath, content);
    }

    public void deleteFile() {
        FileUtils.deleteFile(filePath);
    }
}
