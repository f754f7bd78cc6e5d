/*
 * Holds one order as deserialized from JSON, and turns its raw fields into display text and a
 * state machine for the next step. Numeric status codes are kept as strings in state and
 * lastOrderState. They drive getState (label), _getNextState (fixed successor) and getNextState,
 * which also looks at a list of tracked codes and ordertype. The raw JSON fragments in extradata,
 * data and importer are only read after setOrderValues, setOrderValuesData and
 * setOrderValuesImporter wrap and parse them. setOrderValues also fills waypoints and, through
 * setBarcodeItems, barcodeItems, and the getters read the parsed wrappers.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.text.Html;
import android.webkit.URLUtil;

import com.garmin.android.fleet.api.TripPoint;
import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;
import raldavik.de.cotrislauncher.util.StorableObject;
import raldavik.de.cotrislauncher.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends MoshiObject {
  private static final String TAG = "Order";
  public String id;
  public String name; //Kundenname
  /**
   * Selects the state family used by _getNextState, getNextState and isState: 0 or 1 use 201–205,
   * 2 uses 221–225 and 3 uses 241–245.
   */
  public int ordertype;
  /**
   * Current status code as decimal text, for example "202". Non-numeric text makes getNextState
   * return "401" and getStateForButton return an empty caption.
   */
  public String state;
  /**
   * Code to return to after a pause. setLastState keeps 298 and 299 out of it, and getNextState
   * and _getNextState(298) read it when leaving a pause.
   */
  public String lastOrderState;
  public String street;
  public String city;
  public String zip;
  public String latitude;
  public String longitude;

  public String text;
  public String files;
  public String index;
  public String arrival;
  /**
   * Raw JSON value text that prepareString embeds unquoted under an "extradata" key, so it must
   * itself be a JSON value; a null field becomes the literal null.
   */
  public String extradata;
  public String data;
  public String importer;
  public String number;
  public String url;
  public String tour_id;
  public boolean selected;

  private OrderValuesJSON orderValuesJSON;  //hier liegen die Uhrzeiten
  private OrderValuesDataJSON orderValuesDataJSON;
  private OrderValuesImporterJSON orderValuesImporterJSON;
  public boolean newOrder;
  /**
   * Transient, so Moshi's reflective adapter skips these lists; setOrderValues and setBarcodeItems
   * rebuild them from extradata.
   */
  public transient ArrayList<WayPoint> waypoints = new ArrayList<>();
  public transient ArrayList<TripPoint> tripPoints = new ArrayList<>();
  public transient ArrayList<BarcodeItem> barcodeItems = new ArrayList<>();

  /**
   * Creates empty wrappers so the getters have objects to read before any set call replaces them.
   */
  public Order() {
    orderValuesJSON = new OrderValuesJSON();
    orderValuesDataJSON = new OrderValuesDataJSON();
    orderValuesImporterJSON = new OrderValuesImporterJSON();
  }

  /**
   * Leaves the three wrappers null until setOrderValues, setOrderValuesData or
   * setOrderValuesImporter runs; getFromTill, getFromTill2 and getDuration return "" in that case.
   */
  public Order(String id, String state) {
    this.id = id;
    this.state = state;
  }

  public String getTour_id() {
    return tour_id;
  }

  public String getNumber() {
    return number;
  }

  public String getAddress() {
    return street + ", " + zip + " " + city;
  }

  public String getIndex() {
    return index;
  }

  /**
   * Joins the first time window, for example from "08:00" and till "10:00" give "08:00 - 10:00". A
   * missing wrapper or a null extradata object gives "".
   */
  public String getFromTill() {
    if (orderValuesJSON == null || orderValuesJSON.orderValues == null) {
      return "";
    }
    return orderValuesJSON.orderValues.from + " - " + orderValuesJSON.orderValues.till;
  }

  public String getInfo() {
    return text.trim();
  }

  public String getCustomerName() {
    return this.name;
  }

  public String getTelNr() {
    return this.orderValuesDataJSON.orderValuesData.contacttel;
  }

  public String getFromTill2() {
    if (orderValuesJSON == null || orderValuesJSON.orderValues == null) {
      return "";
    }
    return orderValuesJSON.orderValues.from2 + " - " + orderValuesJSON.orderValues.till2;
  }

  public String getDuration() {
    if (orderValuesJSON == null || orderValuesJSON.orderValues == null) {
      return "";
    }
    return orderValuesJSON.orderValues.duration;
  }

  /**
   * Parses the text as UTC, then formats it with the same pattern in the device's default zone.
   * With a UTC+2 default, a time of 10:00:00Z comes back as 12:00:00Z, keeping the literal Z.
   */
  public String getArrival() {
    SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdfFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date tempDate;
    try {
      // A null arrival makes parse throw NullPointerException, which is logged; unparsable text
      // returns "" without a log entry.
      tempDate = sdfFrom.parse(arrival);
    } catch (ParseException ignored) {
      return "";
    }
    catch (NullPointerException e)  {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Nullpointer", e.toString());
      return "";
    }
    sdfFrom.setTimeZone(TimeZone.getDefault());

    return sdfFrom.format(tempDate);
  }

  /**
   * Maps a status code to its German label. The parameter is read, not the field; unknown codes
   * give "", and non-numeric text also gives "" after a log entry.
   */
  public String getState(String state) {
    String localized_state = "";
    try {
      int iState = Integer.parseInt(state);
      switch (iState) {
      case 0:
        localized_state = "Geplant";
        break;
      case 100:
        localized_state = "Empfangen";
        break;
      case 102:
        localized_state = "Gelesen";
        break;
      case 201:
        localized_state = "Begonnen";
        break;
      case 202:
        localized_state = "Ziel erreicht";
        break;
      case 203:
        localized_state = "Arbeit begonnen";
        break;
      case 204:
        localized_state = "Arbeit beendet";
        break;
      case 205:
        localized_state = "Vom Ziel abgefahren";
        break;
      case 206:
        localized_state = "Navigation gestartet";
        break;
      case 221:
        localized_state = "Abholauftrag gestartet";
        break;
      case 222:
        localized_state = "Am Abholort angekommen";
        break;
      case 223:
        localized_state = "Beladung begonnen";
        break;
      case 224:
        localized_state = "Beladung beendet";
        break;
      case 225:
        localized_state = "Vom Abholort abgefahren";
        break;
      case 241:
        localized_state = "Lieferauftrag gestartet";
        break;
      case 242:
        localized_state = "Am Lieferort angekommen";
        break;
      case 243:
        localized_state = "Entladung begonnen";
        break;
      case 244:
        localized_state = "Entladung beendet";
        break;
      case 245:
        localized_state = "Vom Lieferort abgefahren";
        break;
      case 298:
        localized_state = "Fortgesetzt";
        break;
      case 299:
        localized_state = "Pausiert";
        break;
      case 301:
        localized_state = "Abgebrochen";
        break;
      case 401:
        localized_state = "Erledigt";
        break;
      }
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
    }

    return localized_state;
  }

  /**
   * Returns the fixed successor of a code, using ordertype where the path branches: after 102 or
   * 206 the 0/1, 2 and 3 families diverge. Codes outside the table give "0", and any exception is
   * logged and yields "".
   */
  public String _getNextState(int iState) {
    String next_state = "";
    try {
      switch (iState) {
      case 0:
        // Only case that changes the order: planned (0) moves the field to 201 while 206 is
        // returned.
        this.state = "201";
        next_state = "206";
        break;
      case 100:
        next_state = "101";
        break;
      case 101:
        next_state = "102";
        break;
      case 102:
        switch (ordertype) {
        case 0:
        case 1:
          next_state = "201";
          break;
        case 2:
          next_state = "221";
          break;
        case 3:
          next_state = "241";
          break;
        default:
          next_state = "206";
          break;
        }
        break;
      case 201: //Begonnen
        next_state = "206";
        break;
      case 202: //Ziel erreicht
        next_state = "203";
        break;
      case 203: //Arbeit begonnen
        next_state = "204";
        break;
      case 204: //Arbeit beendet
        next_state = "205";
        break;
      case 205: //Vom Ziel abgefahren
        next_state = "401";
        break;
      case 206: //Navigation gestartet
        switch (ordertype) {
        case 0:
        case 1:
          next_state = "202";
          break;
        case 2:
          next_state = "222";
          break;
        case 3:
          next_state = "242";
          break;
        default:
          next_state = "203";
          break;
        }
        break;
      case 221: //Start Abholung
        next_state = "206";
        break;
      case 222: //Angekommen
        next_state = "223";
        break;
      case 223: //Beladen
        next_state = "224";
        break;
      case 224: //Beladung beendet
        next_state = "225";
        break;
      case 225: //Vom Abholort abgefahren
        next_state = "401";
        break;
      case 241: //Start Lieferung
        next_state = "206";
        break;
      case 242: //Angekommen
        next_state = "243";
        break;
      case 243: //Entladen
        next_state = "244";
        break;
      case 244: //Entladung beendet
        next_state = "245";
        break;
      case 245: //Vom Ziel abgefahren
        next_state = "401";
        break;
      case 298: //fortgesetzt
        // Resume continues from the state saved before the pause, so lastOrderState "203" gives
        // "204". A null or non-numeric lastOrderState throws here, and the catch returns "".
        next_state = _getNextState(Integer.parseInt(lastOrderState));
        break;
      case 299: //pausiert
        next_state = "298";
        break;
      default:
        next_state = "0";
      }
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
    }

    return next_state;
  }

  /**
   * Picks the code the next button press should set, combining the fixed chain from _getNextState
   * with the codes in geTrackList. Any exception, including a null list or a non-numeric state,
   * gives "401".
   */
  public String getNextState(List<Integer> geTrackList) {
    String next_state = "0";
    try {
      int iState = getStateNumber();
      next_state = Integer.toString(iState);

      // With no tracked codes, a pause returns to lastOrderState and anything below 200 starts the
      // ordertype's family, with unknown types using 201. Everything else finishes with 401.
      if (geTrackList.size() == 0) {
        if (iState == 299) {
          next_state = lastOrderState;
        } else if (iState < 200) {
          switch (ordertype) {
          case 0:
          case 1:
            next_state = "201";
            break;
          case 2:
            next_state = "221";
            break;
          case 3:
            next_state = "241";
            break;
          default:
            next_state = "201";
            break;
          }
        } else {
          next_state = "401";
        }
      } else{
        // Below 200 the plain chain applies, for example 102 with ordertype 2 gives 221.
        if (iState < 200) {
          next_state = _getNextState(iState);
        } else {
          int iNext = Integer.parseInt(_getNextState(iState));
          next_state = Integer.toString(iNext);

          if (iNext == 401) {
            return next_state;
          }
          // Navigation is returned only if it is the first tracked code; otherwise that first code
          // itself is returned. For example, state 201 with list [202, 203] gives "202".
          if (iNext == 206) {
            int iGeTrack = geTrackList.get(0);
            next_state = iGeTrack == iNext ? Integer.toString(iNext) : Integer.toString(iGeTrack);
            return next_state;
          }

          // From a pause, the saved state is returned directly rather than the 298 that
          // _getNextState gives.
          if (iState == 299) {
            next_state = lastOrderState;
          } else {
            // Walks the tracked codes in list order, skipping 206, and returns at the first one
            // that isState accepts for this ordertype. If none qualifies, the order finishes with
            // 401.
            for (int iGeTrack : geTrackList) {
              if(iGeTrack == 206){
                continue;
              }
              // An exact match is returned, for example state 202 (ordertype 0) with list [203,
              // 204] gives "203".
              if (iGeTrack == iNext) {
                if (isState(iGeTrack)) {
                  return Integer.toString(iGeTrack);
                }
              } else {
                // A tracked code above iNext, or below 206 while the state is 206, returns that
                // code's successor. For example, state 202 with list [204, 205] gives
                // _getNextState(204) = "205".
                if(!(iGeTrack <= iNext && ((iState != 206) || (iGeTrack >= 206)))){
                  if (isState(iGeTrack)) {
                    return _getNextState(iGeTrack);
                  }
                }
              }
            }
            next_state = "401";
          }
        }
      }
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
      next_state = "401";
    }

    return next_state;
  }

  /**
   * True when a code fits the order's type: 201–205 only for ordertype 1 or lower, 221–225 only
   * for 2 and 241–245 only for 3. All other codes pass.
   */
  private boolean isState(int iState) {
    switch (iState) {
    case 201: //Begonnen
    case 202: //Ziel erreicht
    case 203: //Arbeit begonnen
    case 204: //Arbeit beendet
    case 205: //Vom Ziel abgefahren
      if(this.ordertype > 1){
        return false;
      }
      break;
      // Abholauftrag
    case 221: //Start Abholung
    case 222: //Angekommen
    case 223: //Beladen
    case 224: //Beladung beendet
    case 225: //Vom Abholort abgefahren
      if(this.ordertype != 2){
        return false;
      }
      break;
      // Lieferauftrag
    case 241: //Start Lieferung
    case 242: //Angekommen
    case 243: //Entladen
    case 244: //Entladung beendet
    case 245: //Vom Ziel abgefahren
      if(this.ordertype != 3){
        return false;
      }
      break;
    default:
      return true;
    }

    return true;
  }

  /**
   * A null state counts as 0; non-numeric text throws NumberFormatException to the caller.
   */
  public int getStateNumber(){
    if(state == null){
      return 0;
    }
    return Integer.parseInt(state);
  }

  /**
   * Builds the action button caption. A 201 state with 206 tracked prompts navigation, paused
   * orders offer resume, finished ones offer the next order, and all others show the label of
   * getNextState's result. Failures give "".
   */
  public String getStateForButton(List<Integer> geTrackList) {
    String state = "";
    try {
      int iState = Integer.parseInt(this.state);
      switch (iState) {
      case 201: //Begonnen
        if (getNavigationState(geTrackList)) {
          state = "Navigation starten";
        } else {
          state = getState(getNextState(geTrackList));
        }
        break;
      case 299: //pausiert
        state = "Fortsetzen";
        break;
      case 401: //Erledigt, nächster Auftrag
        state = "Nächster Auftrag";
        break;
      default:
        state = getState(getNextState(geTrackList));
      }
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
    }

    return state;
  }

  public boolean getNavigationState(List<Integer> geTrackList) {
    if (geTrackList.size() == 0) {
      return false;
    }

    for (int iGeTrack : geTrackList) {
      if (iGeTrack == 206) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pause and resume codes are not stored, so lastOrderState keeps the earlier working state. A
   * null state throws NullPointerException.
   */
  public void setLastState() {
    if (!state.equals("298") && !state.equals("299")) {
      lastOrderState = state;
    }
  }

  /**
   * True only when the saved state is one of the family start codes 201, 221 or 241.
   */
  public boolean lastStateIsStarted() {
    if (lastOrderState == null) {
      return false;
    }
    return lastOrderState.equals("201") ||
        lastOrderState.equals("221") ||
        lastOrderState.equals("241");

  }

  /**
   * Parses extradata into orderValuesJSON, rebuilds waypoints from it and then calls
   * setBarcodeItems. Waypoints are cleared first, so repeated calls do not duplicate them.
   */
  public void setOrderValues() {
    orderValuesJSON = new OrderValuesJSON();
    String strField = prepareString(extradata);

    waypoints.clear();
    try {
      // An IOException here skips the waypoint step and leaves the freshly created wrapper in
      // place.
      orderValuesJSON = OrderValuesJSON.load(strField, OrderValuesJSON.class);
      // The waypoint array is cut out of the text and parsed separately with org.json; a missing
      // key gives null and no waypoints.
      String strWayPoints = prepareWayPointsString(strField);
      if (strWayPoints != null) {
        JSONObject tempJSON = new JSONObject(strWayPoints);
        JSONArray wayPoints = tempJSON.getJSONArray("waypoints");
        if (wayPoints != null) {
          // A waypoint that fails to build is skipped while the others are kept.
          for (int i = 0; i < wayPoints.length(); i++) {
            WayPoint wp = buildWayPoint(wayPoints.getJSONObject(i));
            if (wp != null) {
              waypoints.add(wp);
            }
          }
        }
      }
    } catch (IOException ignored) {
    } catch (JSONException e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
    }
    setBarcodeItems();
  }

  public void setBarcodeItems() {
    // Barcodes are only parsed once per instance; once any exist, this returns before newOrder and
    // url are refreshed.
    if(this.barcodeItems.size() > 0){
      return;
    }

    orderValuesJSON = new OrderValuesJSON();
    String strField = prepareString(extradata);

    try {
      // Parses extradata again, since this method can also be called on its own.
      orderValuesJSON = OrderValuesJSON.load(strField, OrderValuesJSON.class);
      String strBarcodeItems = prepareBarcodeItemsString(strField);
      if (strBarcodeItems != null) {
        JSONObject tempJSON = new JSONObject(strBarcodeItems);
        // Each entry is read as a string and becomes one BarcodeItem with scanned and cancelled
        // false.
        JSONArray barcodeItems = tempJSON.getJSONArray("barcodes");
        if (barcodeItems != null) {
          for (int i = 0; i < barcodeItems.length(); i++) {
            BarcodeItem bi = buildBarcodeItem(barcodeItems.getString(i));
            if (bi != null) {
              this.barcodeItems.add(bi);
            }
          }
        }
      }
      // Only new_order equal to 1 marks the order as new; a null extradata object gives false.
      this.newOrder = orderValuesJSON.orderValues != null && orderValuesJSON.orderValues.new_order == 1;

      // A non-empty url in extradata replaces the order's own url field.
      if(orderValuesJSON.orderValues != null && orderValuesJSON.orderValues.url != null && !orderValuesJSON.orderValues.url.equals("")){
        // Decodes HTML entities, for example "&amp;" becomes "&".
        this.url = Html.fromHtml(orderValuesJSON.orderValues.url).toString();
      }
    } catch (IOException ignored) {
    } catch (JSONException e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
    }
  }

  private BarcodeItem buildBarcodeItem(String barcode) {
    BarcodeItem barcodeItem;
    try {
      barcodeItem = new BarcodeItem();
      barcodeItem.barcode = barcode;
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
      barcodeItem = null;
    }
    return barcodeItem;
  }

  /**
   * Reads four integer fields. If any is missing or not numeric, the JSONException is logged and
   * null is returned, so the caller drops this waypoint.
   */
  private WayPoint buildWayPoint(JSONObject wp) {
    WayPoint wayPoint;
    try {
      wayPoint = new WayPoint();
      wayPoint.longitude = wp.getInt("longitude");
      wayPoint.latitude = wp.getInt("latitude");
      wayPoint.notify = wp.getInt("notify");
      wayPoint.visible = wp.getInt("visible");
    } catch (JSONException e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
      wayPoint = null;
    }
    return wayPoint;
  }

  /**
   * Slices from the "waypoints" key to the first "]" after it and wraps that in braces, so
   * ,"waypoints":[{...}], becomes {"waypoints":[{...}]}. The array must hold no inner "]". A
   * missing key makes indexOf return -1, substring throws, and null is returned.
   */
  private String prepareWayPointsString(String strField) {
    try {
      String strWayPoints = strField.substring(strField.indexOf("\"waypoints\":"));
      strWayPoints = strWayPoints.substring(0, strWayPoints.indexOf("]") + 1);
      strWayPoints = "{" + strWayPoints + "}";
      return strWayPoints;
    } catch (Exception e) {
      return null;
    }
  }
  /**
   * Same slicing for "barcodes"; barcode strings must not contain "]", or the array ends early.
   */
  private String prepareBarcodeItemsString(String strField) {
    try {
      String strBarcodeItems = strField.substring(strField.indexOf("\"barcodes\":"));
      strBarcodeItems = strBarcodeItems.substring(0, strBarcodeItems.indexOf("]") + 1);
      strBarcodeItems = "{" + strBarcodeItems + "}";
      return strBarcodeItems;
    } catch (Exception e) {
      return null;
    }
  }
  /**
   * Envelope that lets OrderValuesJSON's "extradata" mapping see the raw value.
   */
  private String prepareString(String extradata){
    return "{\"extradata\":"+extradata+"}";
  }

  /**
   * Die Top-Bulk Klasse
   */
  private static class OrderValuesJSON extends StorableObject {
    /**
     * Maps the envelope key built by prepareString onto OrderValues; the Data and Importer
     * wrappers below do the same for "data" and "importer".
     */
    @Json(name = "extradata")
    private OrderValues orderValues = new OrderValues();

    private OrderValuesJSON() {
    }
  }

  /**
   * Klasse für die Extradata Items.
   */
  private static class OrderValues extends MoshiObject {
    private String from;
    private String till;
    private String from2;
    private String till2;
    private String duration;
    private String url;
    /**
     * setBarcodeItems treats only the value 1 as a new order.
     */
    private int new_order;

    private OrderValues() {
    }
  }

  /**
   * Klasse für die Waypoints.
   */
  public static class WayPoint {
    /**
     * Filled with JSONObject.getInt, so fractional JSON numbers are truncated.
     */
    public int longitude;
    public int latitude;
    public int notify;
    public int visible;

    public WayPoint() { }
  }

  /**
   * Klasse für die Barcode Items
   */
  public static class BarcodeItem {
    public String barcode;
    public boolean scanned;
    public boolean cancelled;
    public String reason;

    public BarcodeItem() { }

    /**
     * Copies the scan outcome from a details row; a null row leaves the item unchanged.
     */
    public void setValuesByDetails(OrderDetails details) {
      if(details == null){
        return;
      }
      scanned = details.scanned;
      cancelled = details.cancelled;
      reason = details.reason;
    }
  }

  private static class OrderValuesDataJSON extends StorableObject {
    @Json(name = "data")
    private OrderValuesData orderValuesData = new OrderValuesData();

    private OrderValuesDataJSON() {
    }
  }

  private static class OrderValuesData extends MoshiObject {
    private String arrival;
    private String departure;
    private String arrival2;
    private String departure2;
    private String duration;
    private String contact;
    private String contacttel;
    private String info;

    private OrderValuesData() {
    }
  }

  private static class OrderValuesImporterJSON extends StorableObject {
    @Json(name = "importer")
    private OrderValuesImporter orderValuesImporter = new OrderValuesImporter();

    private OrderValuesImporterJSON() {
    }
  }

  private static class OrderValuesImporter extends MoshiObject {
    private String rgtext;
    private String anzahl;

    private OrderValuesImporter() {
    }
  }

  /**
   * Wraps data under a "data" key and parses it. On IOException the empty default wrapper remains,
   * so getTelNr returns null.
   */
  public void setOrderValuesData() {
    orderValuesDataJSON = new OrderValuesDataJSON();
    String strField = prepareStringData(this.data);
    try {
      orderValuesDataJSON = OrderValuesDataJSON.load(strField, OrderValuesDataJSON.class);
    } catch (IOException ignored) {
    }
  }

  private String prepareStringData(String data){
    return "{\"data\":"+data+"}";
  }

  /**
   * Same envelope for importer; on failure the empty wrapper's null fields make getRgTextRahmer
   * and getAnzahlRahmer log and return "".
   */
  public void setOrderValuesImporter() {
    orderValuesImporterJSON = new OrderValuesImporterJSON();
    String strField = prepareStringImporter(this.importer);
    try {
      orderValuesImporterJSON = OrderValuesImporterJSON.load(strField, OrderValuesImporterJSON.class);
    } catch (IOException ignored) {
    }
  }

  private String prepareStringImporter(String importer){
    return "{\"importer\":"+importer+"}";
  }

  /**
   * Turns CRLF line breaks into spaces. A null rgtext throws NullPointerException, which is logged
   * and yields "".
   */
  public String getRgTextRahmer() {
    String memo = "";
    try {
      if (orderValuesImporterJSON != null) {
        memo = orderValuesImporterJSON.orderValuesImporter.rgtext.replace("\r\n", " ");
      }
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
    }
    return memo;
  }

  public String getAnzahlRahmer() {
    String anzahl = "";
    try {
      if (orderValuesImporterJSON != null) {
        anzahl = orderValuesImporterJSON.orderValuesImporter.anzahl.replace("\r\n", " ");
      }
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, "Order", e.getMessage());
    }
    return anzahl;
  }

  /**
   * Requires a non-empty url that URLUtil.isValidUrl accepts.
   */
  public boolean hasValidUrl() {
    return url != null && !url.equals("") && URLUtil.isValidUrl(url);
  }
}
