/*
 * Adds the failing Logic's name, raw parameter text and script path to ServiceException's message
 * and code. A failure inside a Logic called from another Logic is kept in inner, apart from the
 * ordinary Java cause.
 */
package com.af.v4.system.common.core.exception;

/***
 * Logic执行异常
 */
public class LogicException extends ServiceException {
    private final String logicName;
    private final String logicParams;
    private final String logicPath;
    /***
     * Logic中调用的Logic发生的异常
     */
    private final LogicException inner;

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath, LogicException inner) {
        super(message, code);
        // The cause is set with initCause because ServiceException's constructor takes only
        // message and code; a Throwable's cause can be set only once.
        initCause(ex);
        this.logicName = logicName;
        this.logicParams = logicParams;
        this.logicPath = logicPath;
        this.inner = inner;
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath) {
        this(message, code, ex, logicName, logicParams, logicPath, null);
    }

    public LogicException(Exception ex, String logicName, String logicParams, String logicPath) {
        // This form takes its message from the wrapped exception and fixes the code at 500, which
        // reportsErrors expects for a failing script.
        this(ex.getMessage(), 500, ex, logicName, logicParams, logicPath);
    }

    public String getLogicName() {
        return logicName;
    }

    public String getLogicParams() {
        return logicParams;
    }

    public String getLogicPath() {
        return logicPath;
    }

    public LogicException getInner() {
        return inner;
    }
}
