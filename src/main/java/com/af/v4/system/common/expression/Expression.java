/*
 * Runs a JEXL script with a map of named variables as its context, using one engine shared by all
 * calls. The map's keys are the names the script reads; for example a + 1 with a = 2 gives 3.
 */
package com.af.v4.system.common.expression;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/***
 * 表达式执行器
 */
public class Expression {
    /***
     * Logic脚本是本服务自己的代码，需要调用Java对象
     */
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).create();

    public static Object run(String source, Map<String, Object> params) {
        return ENGINE.createScript(source).execute(new MapContext(params));
    }
}
