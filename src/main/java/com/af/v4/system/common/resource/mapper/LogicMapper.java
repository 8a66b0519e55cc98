/*
 * Reads logic.json from the classpath once, when the bean is created, and looks up each Logic's
 * settings by alias. The file is a JSON object keyed by alias. A LogicResource wraps one entry and
 * reads its fields on demand; the script text is read from the classpath path named in the entry
 * each time getSource is called.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/***
 * Logic资源映射，来自类路径下的logic.json
 */
@Component
public class LogicMapper {
    /**
     * If logic.json is missing or malformed, this bean cannot be created and the application
     * context fails to start.
     */
    private final JSONObject resources = new JSONObject(readText("logic.json"));

    static String readText(String path) {
        try {
            return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wraps the checked exception so this method can be used in a field initializer and in
            // PluginMapper's static block.
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasResource(String alias) {
        return resources.has(alias);
    }

    public LogicResource getResource(String alias) {
        // An alias whose value is not a JSON object is treated as missing here, even though
        // hasResource returns true for it.
        JSONObject config = resources.optJSONObject(alias);
        if (config == null) {
            throw new ServiceException("Logic[" + alias + "]不存在", 404);
        }
        return new LogicResource(alias, config);
    }

    /***
     * Logic资源
     */
    public static class LogicResource {
        private final String alias;
        private final JSONObject config;

        LogicResource(String alias, JSONObject config) {
            this.alias = alias;
            this.config = config;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            // getString throws when path is absent, so any entry whose source is read needs a
            // path.
            return config.getString("path");
        }

        public String getSource() {
            return readText(getPath());
        }

        public boolean isCache() {
            // When these settings are absent, cache reads false, time reads 0, and cacheKey and
            // dataSource read null.
            return config.optBoolean("cache");
        }

        /***
         * 缓存时间（秒）
         */
        public long getTime() {
            return config.optLong("time");
        }

        public String getCacheKey() {
            return config.optString("cacheKey", null);
        }

        public String getDataSource() {
            return config.optString("dataSource", null);
        }

        public JSONObject getJsonParams() {
            // When params is absent, a new empty object is returned; it is not stored in the
            // entry.
            return config.optJSONObject("params", new JSONObject());
        }
    }
}
