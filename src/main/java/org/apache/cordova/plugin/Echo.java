/*
 * Cordova plugin: execute handles only the "echo" action, passing its first argument to echo, and
 * returns false for any other action. echo reports an error for a null or empty message and
 * otherwise returns the message as success.
 */
package org.apache.cordova.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Echo extends CordovaPlugin {
  @Override public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean ret=false;
    if (action.equals("echo")) {
      String message=args.getString(0);
      this.echo(message,callbackContext);
      ret=true;
    }
    return ret;
  }
  private void echo(String message,CallbackContext callbackContext) {
    if (message==null||message.length()<=0)
      callbackContext.error("Expected one non-empty string argument.");
    else
      callbackContext.success(message);
  }
  private static void pr(String s) {
    System.out.println(s);
  }
  /**
   * Returns the text before the first occurrence of s2, or an empty string when s2 is absent;
   * strLeft("a=b","=") gives "a".
   */
  private static String strLeft(String s1,String s2) {
    int pos=s1.indexOf(s2);
    return (pos<0)?"":s1.substring(0,pos);
  }
  private static String strRight(String s1,String s2) {
    int pos=s1.indexOf(s2);
    return (pos<0)?"":s1.substring(pos+s2.length(),s1.length());
  }
}
