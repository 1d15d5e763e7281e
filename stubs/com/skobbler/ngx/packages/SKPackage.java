// Stand-in for SKPackage of the SKMaps SDK: an installed map package.
package com.skobbler.ngx.packages;

/**
 * A map package, by its name.
 */
public class SKPackage {
    private final String name;

    SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
