/*
 * OBProxy work modes, each with a display value, though the proxy cluster row stores the constant
 * name, not the value.
 */
package com.veldevel.ocp.core.constant.obproxy;

public enum ObproxyWorkMode {
    CONFIG_URL("ConfigUrl"), RS_LIST("RsList");

    private final String value;

    ObproxyWorkMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
