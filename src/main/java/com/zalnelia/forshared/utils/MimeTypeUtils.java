package com.zalnelia.forshared.utils;

import android.webkit.MimeTypeMap;

import com.zalnelia.utils.StringUtils;

public class MimeTypeUtils {

    private static final String AUDIO_PREFIX = "audio";
    private static final String VIDEO_PREFIX = "video";
    private static final String IMAGE_PREFIX = "image";
    private static final String TEXT_PREFIX = "text";

    private static final String ANY_SUBTYPE = "/*";
    private static final String AUDIO_ABSTRACT_MIME_TYPE = AUDIO_PREFIX + ANY_SUBTYPE;
    private static final String VIDEO_ABSTRACT_MIME_TYPE = VIDEO_PREFIX + ANY_SUBTYPE;
    private static final String IMAGE_ABSTRACT_MIME_TYPE = IMAGE_PREFIX + ANY_SUBTYPE;
    private static final String TEXT_ABSTRACT_MIME_TYPE = TEXT_PREFIX + ANY_SUBTYPE;
    private static final String MIME_ALL = "*";
    public static final String MIME_TYPE_ALL = MIME_ALL + ANY_SUBTYPE;

    public static final String MIME_TYPE_DIRECTORY = "inode/directory";

    /**
     * A null type is guessed from the path extension through MimeTypeMap, which gives null for
     * unknown extensions. Video, audio, image and text types are widened in that order. Any other
     * type, such as "application/pdf", is returned as given.
     */
    public static String getAbstractMimeType(String mimeType, String path) {
        if (mimeType == null) {
            final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            final String extension = FileInfoUtils.getExtension(path);
            return mimeTypeMap.getMimeTypeFromExtension(extension);
        } else if (FileInfoUtils.isVideoFile(mimeType)) {
            return VIDEO_ABSTRACT_MIME_TYPE;
        } else if (FileInfoUtils.isAudioFile(mimeType)) {
            return AUDIO_ABSTRACT_MIME_TYPE;
        } else if (FileInfoUtils.isImageFile(mimeType)) {
            return IMAGE_ABSTRACT_MIME_TYPE;
        } else if (FileInfoUtils.isTxtFile(mimeType)) {
            return TEXT_ABSTRACT_MIME_TYPE;
        } else {
            return mimeType;
        }
    }

    public static boolean isEqualsMimeTypes(String mimeType1, String mimeType2) {
        if (MIME_TYPE_ALL.equals(mimeType1)) {
            return true;
        }

        if (StringUtils.isEmpty(mimeType2) || StringUtils.isEmpty(mimeType1)) {
            return false;
        }

        final String[] subtypes1 = mimeType1.split("/");
        final String[] subtypes2 = mimeType2.split("/");

        boolean result = false;
        if (subtypes1.length == 2 && subtypes2.length == 2) {
            if (MIME_ALL.equals(subtypes1[0]) || MIME_ALL.equals(subtypes2[0])
                    || StringUtils.equals(subtypes1[0], subtypes2[0])) {
                if (MIME_ALL.equals(subtypes1[1])
                        || MIME_ALL.equals(subtypes2[1])
                        || StringUtils.equals(subtypes1[1], subtypes2[1])) {
                    result = true;
                }
            }
        }
        
        return result;
    }
}
