// Stand-in for SKPackageManager of the SKMaps SDK: the installed map packages.
package com.skobbler.ngx.packages;

/**
 * The map packages installed for the library. The stand-in reads no map packages, so none is
 * installed.
 */
public class SKPackageManager {
    private static final SKPackageManager INSTANCE = new SKPackageManager();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    public SKPackage[] getInstalledPackages() {
        return new SKPackage[0];
    }
}
