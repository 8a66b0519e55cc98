package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.Map;

import org.json.JSONObject;

/***
 * 响应信息主体
 */
public class R<T> {
    public static final int SUCCESS = 200;

    private int code;
    private String msg;
    private T data;

    public static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.setCode(SUCCESS);
        r.setData(data);
        return r;
    }

    public static <T> R<T> fail(int code, String msg) {
        R<T> r = new R<>();
        r.setCode(code);
        r.setMsg(msg);
        return r;
    }

    /***
     * 解析响应结果，失败时抛出异常
     * @return 响应数据
     */
    public JSONObject parseResponseJson() {
        if (code != SUCCESS) {
            throw new ServiceException(msg, code);
        }
        return new JSONObject((Map<?, ?>) data);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
