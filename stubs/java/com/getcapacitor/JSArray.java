// Stand-in for Capacitor's Android runtime (not served here): a JSON array.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
