/* Stand-in for the JSON object under the name the app calls; it is json-simple's JSONObject. */
package org.json.a;

import org.json.simple.JSONObject;

public class d extends JSONObject {
}
