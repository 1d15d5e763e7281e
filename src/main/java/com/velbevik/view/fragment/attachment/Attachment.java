/*
 * A plain record of public attachment fields, plus a helper that turns a file path into an integer
 * type code from its MIME type or file ending. Equality compares only typeCode.
 */
package com.velbevik.view.fragment.attachment;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;

public final class Attachment {
    public String url, thumbnailUrl, fileName, mimeType, filePath;
    public int width, height, pageCount, sizeBytes;
    public int typeCode;
    public String name, description, key, rootDir, presignedUrl;
    public int fileType, documentId, position, creatorId, remoteId, index, shareId;

    public Attachment(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * MIME matches are tested first and ignore case, then the raw path is checked for a lowercase
     * "pdf" ending. For example, "notes.pdf" returns 3 if its MIME type matches none of the three
     * strings, and anything else returns 5.
     */
    public static int typeFromMime(String path) {
        String mime = CommonUtils.mimeType(path);
        if ("image/emjpg".equalsIgnoreCase(mime))
            return 11;

        if ("image/jpeg".equalsIgnoreCase(mime))
            return 1;

        if ("text/plain".equalsIgnoreCase(mime))
            return 4;

        if (TextUtils2.emptyIfNull(path).endsWith("pdf"))
            return 3;

        return 5;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two attachments with the same typeCode count as equal, whatever their url, name or other
        // fields hold.
        return obj instanceof Attachment && ((Attachment) obj).typeCode == typeCode;
    }
}
