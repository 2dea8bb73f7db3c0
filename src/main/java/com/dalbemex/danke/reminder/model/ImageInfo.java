/*
 * Plain holder of one image's metadata: id, names, mime type, size, bucket and storage path.
 */
package com.dalbemex.danke.reminder.model;

public class ImageInfo {

  public long id;
  public String title;
  public String displayName;
  public String mimeType;
  public long size;
  public String bucketDisplayName;
  public long bucketId;
  public String data;//图片的存储路径
}
