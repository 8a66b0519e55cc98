/*
 * Declares the call to another service's Logic: it matches LogicController's POST
 * /logic/{logicName} route, sends the parameters as the raw body plus a from-source header, and
 * reads back the same R wrapper.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/***
 * 远程Logic服务
 */
public interface RemoteLogicService {
    @PostMapping("/logic/{logicName}")
    R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String params, @RequestHeader("from-source") String source);
}
