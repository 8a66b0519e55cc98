/*
 * Puts the application's name and its active Spring profiles into one JSON object. If
 * spring.application.name is unset, org.json drops the applicationName key; if no profile is
 * active, profiles is an empty array.
 */
package com.af.v4.system.common.liuli.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/***
 * 应用信息
 */
@Component
public class ApplicationUtils {
    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    public JSONObject getValues() {
        JSONObject values = new JSONObject();
        values.put("applicationName", environment.getProperty("spring.application.name"));
        values.put("profiles", new JSONArray(environment.getActiveProfiles()));
        return values;
    }
}
