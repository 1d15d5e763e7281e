/*
 * Empty interface with no members, so implementing it only tags a type.
 */
package com.velbevik.base;

public interface MarkerTag {
}
