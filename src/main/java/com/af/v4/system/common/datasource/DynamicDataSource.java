/*
 * Holds a data source name for each thread. It reads master until set, and a value set stays on
 * that thread until it is set again.
 */
package com.af.v4.system.common.datasource;

/***
 * 当前线程使用的数据源名
 */
public class DynamicDataSource {
    private static final ThreadLocal<String> DATA_SOURCE = ThreadLocal.withInitial(() -> "master");

    public static String getDataSource() {
        return DATA_SOURCE.get();
    }

    public static void setDataSource(String dataSource) {
        DATA_SOURCE.set(dataSource);
    }
}
