/*
 * Runs an expression script through Expression.run inside a Spring transaction that always starts
 * new, so its commit, or its rollback on any Exception, is independent of any caller's
 * transaction.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.expression.Expression;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
public class LogicNewTranService {

    public Object runNewTranExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }


}
