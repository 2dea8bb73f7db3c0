/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.dalbemex.danke.cropimage.media;

public interface DataSource {
}
