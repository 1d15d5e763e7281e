// Stand-in for SKMapInternationalizationSettings of the SKMaps SDK: languages of the map labels.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKMaps;

/**
 * Which languages the map's labels use. The stand-in draws no labels, so the settings have no
 * effect.
 */
public class SKMapInternationalizationSettings {

    public enum SKMapInternationalizationOption {
        MAP_INTERNATIONALIZATION_OPTION_LOCAL, MAP_INTERNATIONALIZATION_OPTION_INTL
    }

    public void setFirstLabelOption(SKMapInternationalizationOption option) {
    }

    public void setSecondLabelOption(SKMapInternationalizationOption option) {
    }

    public void setPrimaryLanguage(SKMaps.SKLanguage language) {
    }

    public void setFallbackLanguage(SKMaps.SKLanguage language) {
    }

    public void setShowBothLabels(boolean showBothLabels) {
    }

    public void setBackupTranslit(boolean backupTranslit) {
    }
}
