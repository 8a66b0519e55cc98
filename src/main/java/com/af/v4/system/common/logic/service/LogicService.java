/*
 * Resolves a named logic resource, picks its data source and runs its expression script,
 * optionally caching the result in Redis and, for non-master data sources, running it on a pooled
 * thread. run looks up the resource and checks the cache when caching is on; otherwise it calls
 * action directly. action assembles the script variables (plugins, input data, logger,
 * environment, resource settings and this service itself) and wraps execution in logicMonitor.
 * logicMonitor times each call and turns any thrown Exception into a LogicException through
 * buildServiceException. Text inputs go through buildLogicParams first, and remoteRun reuses
 * logicMonitor for calls to another service's logic endpoint.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.LogicMapper.LogicResource;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/***
 * Logic处理类
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    /**
     * Handed to scripts as the "log" variable, separate from LOGGER, which records this class's
     * own messages.
     */
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);

    private final LogicNewTranService logicNewTranService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    private final LogicMapper logicMapper;

    /**
     * Pool used both by runAsync and by action when a logic runs against a non-master data source.
     */
    private final ThreadPoolTaskExecutor taskExecutor;

    private final RedisService redisService;

    private final ApplicationUtils applicationUtils;


    public LogicService(LogicNewTranService logicNewTranService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory, LogicMapper logicMapper, @Qualifier("logicAsyncTaskExecutor") ThreadPoolTaskExecutor taskExecutor, RedisService redisService, ApplicationUtils applicationUtils) {
        this.logicNewTranService = logicNewTranService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
        this.redisService = redisService;
        this.applicationUtils = applicationUtils;
    }

    /***
     * 获取dataSourceName
     * @param dataSourceName 参数设定的dataSourceName
     * @param resource 资源配置
     * @return 处理过的dataSourceName
     */
    private static String getDataSourceName(String dataSourceName, LogicResource resource) {
        String dataSource;
        // Precedence is the explicit argument, then the data source mapped on the resource, then
        // the one currently set in DynamicDataSource; e.g. a null argument with a resource mapped
        // to "report" yields "report".
        if (dataSourceName == null) {
            String mappingDataSource = resource.getDataSource();
            if (mappingDataSource != null) {
                dataSource = mappingDataSource;
            } else {
                dataSource = DynamicDataSource.getDataSource();
            }
        } else {
            dataSource = dataSourceName;
        }
        return dataSource;
    }

    /***
     * 判断是否存在
     * @param logicName 名字
     * @return boolean
     */
    public boolean has(String logicName) {
        return logicMapper.hasResource(logicName);
    }

    /***
     * 执行Logic
     * @param logicName Logic名字
     * @param param 参数
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        // The resolved resource supplies the alias used in logs, the cache switch, the cache key
        // and lifetime, and the script itself.
        LogicResource resource = logicMapper.getResource(logicName);
        String name = resource.getAlias();
        boolean cache = resource.isCache();
        String dataSource = getDataSourceName(dataSourceName, resource);

        LOGGER.info("执行Logic[{}]，useCache: {}，params: {}，dataSource：{}", name, cache, param, dataSource);
        if (cache) {
            // Copying into a TreeMap sorts the keys, so {"b":2,"a":1} and {"a":1,"b":2} both
            // render as {a=1, b=2} and share one cache entry.
            Map<String, Object> params = new TreeMap<>(param.toMap());
            String paramsStr;
            String resCacheKey = resource.getCacheKey();
            // With a configured key "id", params {"id":7} give "7", while params lacking "id" give
            // the literal "id", so all such calls share one entry.
            if (resCacheKey != null) {
                // 参数中包含该key时取其值，否则直接用key本身
                if (params.containsKey(resCacheKey)) {
                    paramsStr = params.get(resCacheKey).toString();
                } else {
                    paramsStr = resCacheKey;
                }
            } else {
                // Without a configured key the whole sorted parameter map becomes part of the key,
                // so any differing parameter value gets its own entry.
                paramsStr = params.toString();
            }
            String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
            Object result = redisService.get(cacheKey);
            // A hit returns the stored value without taking the lock or touching the data source.
            if (result != null) {
                LOGGER.info("Logic[{}]命中缓存", name);
                return result;
            } else {
                // The lambda cannot assign a local variable, so the result is passed out through
                // this reference and read once the lock call has returned.
                AtomicReference<Object> returnResult = new AtomicReference<>();
                redisService.lock(cacheKey, 60, 300, () -> {
                    // The lookup is repeated inside the locked block so that a result stored
                    // between the first lookup and entering the block is reused rather than
                    // recomputed.
                    Object newResult = redisService.get(cacheKey);
                    if (newResult == null) {
                        newResult = action(resource, param, dataSource);
                        long time;
                        // A JSONObject result may carry its own "cacheTime" in seconds, overriding
                        // the resource lifetime; e.g. {"cacheTime":30} is kept for 30 seconds.
                        if (newResult instanceof JSONObject resultObj) {
                            time = resultObj.optLong("cacheTime", resource.getTime());
                        } else {
                            time = resource.getTime();
                        }
                        // A lifetime of zero or less leaves the result uncached, though it is
                        // still returned.
                        if (time > 0) {
                            redisService.set(cacheKey, newResult, time);
                            LOGGER.info("Logic[{}]缓存成功，存活时间：{}秒", name, time);
                        }
                    } else {
                        LOGGER.info("Logic[{}]命中缓存", name);
                    }
                    returnResult.set(newResult);
                });
                return returnResult.get();
            }
        } else {
            return action(resource, param, dataSource);
        }
    }

    /***
     * 执行Logic
     * @param name Logic名字
     * @param param 参数
     */
    public Object run(String name, JSONObject param) {
        return run(name, param, null);
    }

    /***
     * 执行Logic
     * @param name Logic名字
     * @param paramsText 参数
     */
    public Object run(String name, String paramsText) {
        return run(name, buildLogicParams(paramsText));
    }

    /***
     * 异步执行Logic
     * @param name Logic名字
     * @param param 参数
     */
    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        // Failures are logged and the future completes with null rather than exceptionally, so
        // callers cannot tell a failure from a logic that returned null.
        return CompletableFuture.supplyAsync(() -> run(name, param), taskExecutor).exceptionally(throwable -> {
            LOGGER.error("异步请求发生异常.", throwable);
            return null;
        });
    }

    /***
     * 异步执行Logic
     * @param name Logic名字
     * @param paramsText 参数
     */
    public CompletableFuture<Object> runAsync(String name, String paramsText) {
        return runAsync(name, buildLogicParams(paramsText));
    }


    /***
     * 远程调用流程
     * @param serviceName 服务名
     * @param logicName Logic名字
     * @param params 参数
     * @return JSON
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("远程调用{}的Logic[{}]，参数：{}", serviceName, logicName, params);
        // The URL-like path is only a label passed to logicMonitor for error reporting; the real
        // call goes through a Feign client resolved on each call for the service name, with
        // "inner" as the third argument, and its response is parsed to JSON.
        return (JSONObject) logicMonitor(logicName, "http://" + serviceName + "/logic/" + logicName, params, () -> {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
            R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return this.remoteRun(serviceName, logicName, params.toString());
    }

    /***
     * 执行单个Logic
     */
    private Object action(LogicResource resource, JSONObject param, String dataSource) {
        String source = resource.getSource();
        // Copying the plugin map keeps the entries added below out of the shared plugin map; those
        // entries replace any plugin entries with the same names.
        Map<String, Object> params = new HashMap<>(PluginMapper.getPluginMap());
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("ENV", applicationUtils.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        // Exposing this service as "logic" lets a script call its public methods, such as run and
        // remoteRun.
        params.put("logic", this);
        // The data source is switched inside the supplier so it takes effect on whichever thread
        // runs it, and the finally block restores the previous value so that thread keeps no
        // leftover setting.
        Supplier<Object> doBusiness = () -> {
            // 在执行线程中设置数据源
            String previousDataSource = DynamicDataSource.getDataSource();
            DynamicDataSource.setDataSource(dataSource);
            try {
                return logicMonitor(resource.getAlias(), resource.getPath().toString(), param.toString(), () -> runExpression(source, params));
            } finally {
                DynamicDataSource.setDataSource(previousDataSource);
            }
        };

        // Only the literal "master" runs on the calling thread; any other data source runs on
        // taskExecutor while the caller blocks on get until it finishes.
        if (dataSource.equals("master")) {
            return doBusiness.get();
        } else {
            try {
                // logicMonitor has already converted failures to ServiceException, so the
                // completion wrapper is stripped and that exception is rethrown to the caller.
                return CompletableFuture.supplyAsync(doBusiness, taskExecutor).exceptionally(throwable -> {
                    Throwable cause = throwable.getCause();
                    throw (ServiceException) cause;
                }).get();
            } catch (InterruptedException | ExecutionException e) {
                throw (ServiceException) e.getCause();
            }
        }
    }

    public Object runExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }


    private ServiceException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        // Only the cause of ex is classified, after unwrapping one InvocationTargetException
        // level; ex itself is kept as the wrapped exception in every result.
        Throwable cause = ex.getCause();
        // 取出被 InvocationTargetException 包裹的实际异常
        if (cause instanceof InvocationTargetException targetException) {
            cause = targetException.getTargetException();
        }
        // A nested LogicException keeps its message and code and is also attached as the inner
        // logic error; a ServiceException keeps only its message and code; anything else gets the
        // generic constructor.
        if (cause instanceof LogicException logicException) {
            return new LogicException(logicException.getMessage(), logicException.getCode(), ex, logicName, logicParams, logicPath, logicException);
        } else if (cause instanceof ServiceException serviceException) {
            return new LogicException(serviceException.getMessage(), serviceException.getCode(), ex, logicName, logicParams, logicPath);
        } else {
            return new LogicException(ex, logicName, logicParams, logicPath);
        }
    }


    private JSONObject buildLogicParams(String paramsText) {
        JSONObject param = null;
        // Trimming first lets input with leading whitespace before "<", "{" or "[" still be
        // recognised.
        paramsText = paramsText.trim();
        // Text wrapped in angle brackets is treated as XML and passed unparsed under "xml"; e.g.
        // "<a/>" becomes {"xml":"<a/>"}.
        if (paramsText.startsWith("<") && paramsText.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", paramsText);
        } else {
            // JSONTokener reads a single value; an object or array is handled below, while
            // anything else, such as a bare number, leaves param null.
            Object json = new JSONTokener(paramsText).nextValue();
            if (json instanceof JSONObject jsonObject) {
                param = jsonObject;
                // 支持标准参数，其中"data"是传统格式，"standardData"是标准格式
                if (!param.isNull("data")) {
                    // For {"data":{"id":1}} the inner object {"id":1} becomes the parameters and
                    // gains "standardData" holding the full original text re-serialised; a
                    // non-object "data" leaves the outer object as the parameters.
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject dataObject) {
                        param = dataObject;
                        param.put("standardData", new JSONObject(paramsText).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArray) {
                param = new JSONObject();
                // A top-level array is wrapped as {"arr":[...]}.
                param.put("arr", jsonArray);
            }
        }
        return param;
    }

    /**
     * Callback types for logicMonitor; since apply declares no checked exceptions, a Process can
     * only throw unchecked ones.
     */
    @FunctionalInterface
    interface Process {
        Object apply();
    }

    @FunctionalInterface
    interface Finally {
        void apply();
    }

    /**
     * Runs process and converts any Exception into a LogicException through buildServiceException;
     * the finally block then runs the optional finallyFun and logs the elapsed time on both
     * success and failure.
     */
    private Object logicMonitor(String name, String path, String params, Process process, Finally finallyFun) {
        long begin = System.currentTimeMillis();
        try {
            return process.apply();
        } catch (Exception e) {
            throw buildServiceException(name, path, params, e);
        } finally {
            if (finallyFun != null) {
                finallyFun.apply();
            }
            long time = System.currentTimeMillis() - begin;
            String timeMessage = "Logic[" + name + "]处理耗时:" + time + "ms";
            // Elapsed time picks the log level: 8000 ms or more is logged as an error, 4000 to
            // 7999 ms as a warning (e.g. 5200 ms), and anything faster at info.
            if (time >= 1000 * 8) {
                LOGGER.error(timeMessage);
            } else if (time >= 1000 * 4) {
                LOGGER.warn(timeMessage);
            } else {
                LOGGER.info(timeMessage);
            }
        }
    }

    private Object logicMonitor(String name, String path, String params, Process process) {
        return logicMonitor(name, path, params, process, null);
    }

}
