package com.velbevik.view.item;

/**
 * One travel document shown by the document viewer: where its file is kept and how to render it.
 */
public final class DocumentItem {
  public int id;
  public String name;
  public String title;
  /**
   * Attachment type from Attachment.typeFromMime; picks the fragment that renders the document.
   */
  public int type;
  public String url;
  public String presignedUrl;
  /**
   * Directory of the local copy; the file itself is path + "/" + imageFileName.
   */
  public String path;
  public String imageFileName;
  public String fileName;
  /**
   * JSON with both sides of a two-picture document.
   */
  public String blobData;
  public boolean encrypted;
  public boolean front;
}
