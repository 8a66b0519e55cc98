/*
 * Exposes each Logic as POST /logic/{name}. The raw request body goes to LogicService, and the
 * result is wrapped in R. Any ServiceException, LogicException included, becomes a failed R with
 * its code and message, so an unknown name is answered with code 404 inside the body.
 */
package com.af.v4.system.common.logic.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.logic.service.LogicService;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/***
 * Logic执行入口
 */
@RestController
@RequestMapping("/logic")
public class LogicController {
    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    @PostMapping("/{logicName}")
    public R<Object> run(@PathVariable String logicName, @RequestBody String body) {
        try {
            return R.ok(logicService.run(logicName, body));
        } catch (ServiceException e) {
            // The HTTP reply itself is still a normal one, so callers must check code inside the
            // body. Exceptions that are not ServiceException are not caught here.
            return R.fail(e.getCode(), e.getMessage());
        }
    }
}
