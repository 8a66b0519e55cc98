/*
 * Builds cache keys of the form LogicData:name:params; for example, cachedEcho with {id=7} gives
 * LogicData:cachedEcho:{id=7}.
 */
package com.af.v4.system.common.resource.constant;

/***
 * 缓存键
 */
public class CacheKey {
    private static final String LOGIC_DATA_CACHE_PREFIX = "LogicData:";

    public static String getLogicDataCacheKey(String logicName, String paramsStr) {
        return LOGIC_DATA_CACHE_PREFIX + logicName + ":" + paramsStr;
    }
}
