/*
 * Creates one instance of each class named in plugins.json, using its no-argument constructor,
 * when this class is first initialized, and shares the resulting map from name to instance. If any
 * class cannot be loaded or constructed, initialization of this class fails.
 */
package com.af.v4.system.common.resource.mapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/***
 * 插件映射，来自类路径下的plugins.json（名字 → 类名）
 */
public class PluginMapper {
    private static final Map<String, Object> PLUGIN_MAP = new HashMap<>();

    static {
        JSONObject plugins = new JSONObject(LogicMapper.readText("plugins.json"));
        for (String name : plugins.keySet()) {
            try {
                PLUGIN_MAP.put(name, Class.forName(plugins.getString(name)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("插件[" + name + "]创建失败", e);
            }
        }
    }

    public static Map<String, Object> getPluginMap() {
        return PLUGIN_MAP;
    }
}
