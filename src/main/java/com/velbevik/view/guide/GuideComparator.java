package com.velbevik.view.guide;

import com.velbevik.poi.GuideInfo;
import com.velbevik.tools.TextUtils2;

import java.util.Comparator;

/**
 * Orders the guide list by section, as the guide list adapter groups it: the downloaded guides
 * (and guides with POIs that are not bundled) first, then the others. Within a section the header
 * (a bundled or downloaded entry) comes first, then the guides by localized name.
 */
public final class GuideComparator implements Comparator<GuideInfo> {

    @Override
    public final int compare(GuideInfo lhs, GuideInfo rhs) {
        int result = Integer.compare(getSection(lhs), getSection(rhs));
        if (result == 0) {
            result = Boolean.compare(isHeader(rhs), isHeader(lhs));
        }
        if (result == 0) {
            result = TextUtils2.emptyIfNull(lhs.localizedName)
                    .compareToIgnoreCase(TextUtils2.emptyIfNull(rhs.localizedName));
        }
        return result;
    }

    private static int getSection(GuideInfo guide) {
        return guide.downloaded || (!guide.bundled && guide.hasPois) ? 0 : 1;
    }

    private static boolean isHeader(GuideInfo guide) {
        return guide.bundled || guide.downloaded;
    }
}
