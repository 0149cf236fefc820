/*
 * Maps a banner's download-button kind to a string code and back, falling back to UNKNOWN when no
 * code matches.
 */
package zalnelia.adsbase.banner;

import com.zalnelia.utils.StringUtils;

public enum AdDownloadButtonType {
    UNKNOWN(""), INSTALL("install"), DOWNLOAD("download");

    private String type;

    AdDownloadButtonType(String type) {
        this.type = type;
    }

    /**
     * Scans values() in declaration order for the first matching code; for example "download"
     * gives DOWNLOAD and "other" matches nothing, so it returns UNKNOWN.
     */
    public static AdDownloadButtonType getValue(String value) {
        for (AdDownloadButtonType iterator : AdDownloadButtonType.values()) {
            if (StringUtils.equals(iterator.type, value)) {
                return iterator;
            }
        }

        return UNKNOWN;
    }
}
