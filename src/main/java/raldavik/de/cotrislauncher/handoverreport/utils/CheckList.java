/*
 * Holds one checklist as three raw JSON strings and parses two of them on demand into typed
 * wrappers. setExtraData and setInfoData wrap their string under a key, so the generic load maps
 * it onto ExtraDataJSON or InfoDataJSON. Until they run, or when parsing fails, each wrapper keeps
 * its previous content, which starts as an empty default.
 */
package raldavik.de.cotrislauncher.handoverreport.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;
import raldavik.de.cotrislauncher.util.StorableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
public class CheckList extends MoshiObject{

  public String list_data;
  public String info_data;
  public String extra_data;

  // wraps the raw JSON content into an object under the given key
  private String prepareString(String parameterName, String parameterContent){
      // For example, name "extra_data" with content [{"header":"A","value":"B"}] gives
      // {"extra_data":[{"header":"A","value":"B"}]}; null content is concatenated as the text
      // null.
      return "{\"" + parameterName + "\":" + parameterContent + "}";
  }

  public ExtraDataJSON extraDataJSON = new ExtraDataJSON();

  public static class ExtraDataJSON extends StorableObject{
    @Json(name="extra_data")
    public List<ExtraData> extraData = new ArrayList<>();
  }

    public void setExtraData() {
        ExtraDataJSON newData;
        String jsonExtraData = prepareString("extra_data", extra_data);
        try {
            // On an IOException the previous extraDataJSON is kept and the error is dropped.
            newData = (ExtraDataJSON) ExtraDataJSON.load(jsonExtraData, ExtraDataJSON.class);
            extraDataJSON = newData;
        }catch (IOException e){

        }
    }

    // One header/value row; both fields are package-private and are read directly by the adapter
    // in this package.
    public static class ExtraData extends MoshiObject{
        String header;
        String value;

        public ExtraData() {
            // default constructor
        }

        public ExtraData(String header, String value){
            this.header = header;
            this.value = value;
        }
    }

    public InfoDataJSON infoDataJSON = new InfoDataJSON();

    public static class InfoDataJSON extends StorableObject{
        @Json(name="info_data")
        public InfoData infoData = new InfoData();
    }

    public static class InfoData extends MoshiObject{
        public String category;
        public String mileage;
        public String battery;
        public String tire_set;
        public String tire_condition;
        public String tread_depth_vl;
        public String tread_depth_hl;
        public String tread_depth_vr;
        public String tread_depth_hr;
        public String tank_level;
        public String vehicle_condition;
    }

    // Same as setExtraData, but parses info_data into infoDataJSON.
    public void setInfoData() {
        InfoDataJSON newData;
        String jsonExtraData = prepareString("info_data", info_data);
        try {
            newData = (InfoDataJSON) InfoDataJSON.load(jsonExtraData, InfoDataJSON.class);
            infoDataJSON = newData;
        }catch (IOException e){

        }
    }

}
