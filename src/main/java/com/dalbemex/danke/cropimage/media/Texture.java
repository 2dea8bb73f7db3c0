/*
 * Empty abstract base type with no members of its own.
 */
package com.dalbemex.danke.cropimage.media;

public abstract class Texture {
}
