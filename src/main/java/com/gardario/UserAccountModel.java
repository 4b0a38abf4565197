/*
 * Mutable account record. Its clone() is a shallow Object.clone, so copies share one userInfo
 * JSONObject.
 */
package com.gardario;

import org.json.JSONObject;

public class UserAccountModel implements Cloneable {
    public String username, password, customUrl, url, accountType, m3uUrl, m3uEpgUrl;
    public JSONObject userInfo;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
