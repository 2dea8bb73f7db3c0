/*
 * Empty abstract base class with no members, so it cannot be instantiated directly.
 */
package com.dalbemex.danke.cropimage.media;

public abstract class MediaFilter {

}
