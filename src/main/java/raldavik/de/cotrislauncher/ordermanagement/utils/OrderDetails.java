/*
 * Describes one header/value row of an order's detail view, with flags derived from the value. The
 * constructor marks the value as a URL via URLUtil and flags links that contain a fixed portal
 * path as delivery notes. changeIcon and setDataByBarcodeItem later update the scan fields,
 * mirroring Order.BarcodeItem.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.webkit.URLUtil;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class OrderDetails extends MoshiObject {
  public String header;
  public String value;

  /**
   * Transient flags are skipped by Moshi, so only header and value are serialized.
   */
  public transient boolean isFile;
  public transient boolean isBarcode;
  public transient boolean scanned;
  public transient boolean cancelled;
  public transient String reason;
  public transient boolean isUrl;
  public transient String url;
  public transient boolean isDeliveryNote;
  public transient boolean hasDeliveryNoteBasic;
  public transient boolean hasMultibox;
  public transient boolean hasDigitalDocument;
  public transient boolean hasDeliveryNote;

  /**
   * Plain substring test, only called for values already accepted as URLs.
   */
  private boolean isDeliveryNote(String url){
     return url.contains("portal.example/deliverynotes");
  }

  public OrderDetails(String header, String value, boolean isFile, boolean isBarcode){
    this.header = header;
    this.value = value;
    this.isFile = isFile;
    this.isBarcode = isBarcode;

    this.isUrl = URLUtil.isValidUrl(value);
    if(this.isUrl){
      this.url = value;
      this.isDeliveryNote = isDeliveryNote(value);
    }
  }

  /**
   * cancelled is always set to the opposite of scanned.
   */
  public void changeIcon(boolean scanned, String reason){
   this.scanned = scanned;
   this.cancelled = !scanned;
   this.reason = reason;
  }

  /**
   * Reverse of BarcodeItem.setValuesByDetails; a null item leaves the row unchanged.
   */
  public void setDataByBarcodeItem(Order.BarcodeItem barcodeItem){
    if(barcodeItem == null){
      return;
    }
    scanned = barcodeItem.scanned;
    cancelled = barcodeItem.cancelled;
    reason = barcodeItem.reason;
  }
}
