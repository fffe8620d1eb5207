/*
 * Wraps a JSON API response and reads its integer "code" field: a code of 0 counts as success,
 * while a missing or non-integer code counts as failure and leaves code null.
 */
package com.bririvia.caihongyuer.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResultStatus {
    public final JSONObject data;
    public boolean succes;
    public Integer code;

    public ApiResultStatus(JSONObject data) {
        this.data = data;
        try {
            this.code = data.getInt("code");
            this.succes = this.code.intValue() == 0;
        } catch (JSONException e) {
            e.printStackTrace();
            succes = false;
        }
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
