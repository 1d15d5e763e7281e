// Stand-in for SKAnnotationListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKAnnotation;

/**
 * Told when an annotation is tapped.
 */
public interface SKAnnotationListener {

    void onAnnotationSelected(SKAnnotation annotation);
}
