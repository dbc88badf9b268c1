/*
 * A plain string-to-string HashMap type for alarm labels, accepted by the alarm's labels setter.
 */
package com.veldevel.ocp.alarm.model;

import java.util.HashMap;

public class OcpLabels extends HashMap<String, String> {
}
