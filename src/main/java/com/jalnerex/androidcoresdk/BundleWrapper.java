/*
 * Reads a boolean from a Bundle and returns it as the text "true" or "false". getBooleanAsString
 * delegates to getBoolean, which falls back to defaultValue when the key is absent or holds a
 * non-Boolean value.
 */
package com.jalnerex.androidcoresdk;

import android.os.Bundle;
import android.util.Log;

public class BundleWrapper {

  public static String getBooleanAsString(Bundle bundle, String key, boolean defaultValue) {
    boolean value = BundleWrapper.getBoolean(bundle, key, defaultValue);
    return value ? "true" : "false";
  }

  private static boolean getBoolean(Bundle bundle, String key, boolean defaultValue){
    // bundle must be non-null, since get is called on it directly.
    Object value = bundle.get(key);
    Boolean retValue = defaultValue;
    if(value == null) {
      Log.d("Wrapper getBoolean", "null for key " + key);
    }else{
      try{
        retValue = (Boolean)value;
      }
      catch (ClassCastException ex){
        Log.d("Wrapper getBoolean", "not bool for key " + key);
      }
    }
    return retValue;
  }

}
