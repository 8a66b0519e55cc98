/*
 * Integration tests that start the whole application on its configured port and drive LogicService
 * both directly and over HTTP, using the Logic entries named in each test. They need a reachable
 * Redis through Redisson, and post assumes the port is 8080.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.resource.constant.CacheKey;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class LogicServiceTest {
    @Autowired
    LogicService logicService;
    @Autowired
    LogicNewTranService logicNewTranService;
    @Autowired
    RedissonClient redissonClient;
    @Value("${spring.application.name}")
    String applicationName;

    /**
     * Sends body as raw request text and parses the R reply; a reply that is not JSON would make
     * this throw.
     */
    private JSONObject post(String logicName, String body) {
        return new JSONObject(new TestRestTemplate().postForObject("http://localhost:8080/logic/" + logicName, body, String.class));
    }

    @Test
    void runsOverHttpWithEachParamsForm() {
        JSONObject plain = post("echo", "{\"name\":\"Ann\"}");
        assertEquals(200, plain.getInt("code"));
        assertEquals("Ann", plain.getJSONObject("data").getString("name"));
        // A body wrapped in data exposes its inner fields, and the original text is expected back
        // as standardData.
        JSONObject standard = post("echo", "{\"data\":{\"name\":\"Ann\"}}").getJSONObject("data");
        assertEquals("Ann", standard.getString("name"));
        assertEquals("{\"data\":{\"name\":\"Ann\"}}", standard.getString("standardData"));
        // An array body is expected under arr; text that is not JSON is expected trimmed under
        // xml, so " <a/> " becomes "<a/>".
        assertEquals(2, post("echo", "[1,2]").getJSONObject("data").getJSONArray("arr").length());
        assertEquals("<a/>", post("echo", " <a/> ").getJSONObject("data").getString("xml"));
    }

    @Test
    void scriptSeesDataEnvResourcePluginsAndLogic() {
        // The scope script must return an array equal, element by element, to these values,
        // starting with the application name.
        Object[] expected = {applicationName, 1, 0, "Ann", true, false};
        assertArrayEquals(expected, (Object[]) logicService.run("scope", "{\"name\":\"Ann\"}"));
    }

    @Test
    void cachesByParamsOrCacheKeyForItsTime() {
        // A random id stops Redis entries from earlier runs from passing the cache checks.
        String id = UUID.randomUUID().toString();
        Object first = logicService.run("cached", "{\"id\":\"" + id + "\"}");
        // The same parameters must return the first result again, and a changed id must not.
        assertEquals(first, logicService.run("cached", "{\"id\":\"" + id + "\"}"));
        assertNotEquals(first, logicService.run("cached", "{\"id\":\"" + id + "-\"}"));
        // The results are equal although n differs, so this entry's cache key must not depend on
        // n.
        Object byKey = logicService.run("cachedById", "{\"id\":\"" + id + "\",\"n\":1}");
        assertEquals(byKey, logicService.run("cachedById", "{\"id\":\"" + id + "\",\"n\":2}"));
        logicService.run("cachedEcho", "{\"id\":\"" + id + "\",\"cacheTime\":5}");
        // The key holds the parameters rendered as a Java map string, not the JSON text that was
        // sent.
        String key = CacheKey.getLogicDataCacheKey("cachedEcho", "{cacheTime=5, id=" + id + "}");
        // remainTimeToLive is in milliseconds and returns -2 for a missing key or -1 for no
        // expiry, so only a live 5-second expiry passes.
        long ttl = redissonClient.getBucket(key).remainTimeToLive();
        assertTrue(ttl > 0 && ttl <= 5000, "ttl " + ttl);
    }

    @Test
    void runsOnTheResourcesDataSource() {
        // Each result is the data source and thread name joined by @: slave runs on a logic-async-
        // pool thread, master on the calling main thread.
        assertTrue(((String) logicService.run("slave", "{}")).startsWith("slave@logic-async-"));
        assertTrue(((String) logicService.run("master", "{}")).startsWith("master@main"));
        // With slave set on the test thread, an entry bound to master must still run there, and
        // the caller's data source must be restored afterwards.
        DynamicDataSource.setDataSource("slave");
        assertTrue(((String) logicService.run("onMaster", "{}")).startsWith("master@main"));
        assertEquals("slave", DynamicDataSource.getDataSource());
        // Puts this thread back to master so later tests on it start from the default.
        DynamicDataSource.setDataSource("master");
    }

    @Test
    void runsAsyncAndGivesNullOnFailure() throws Exception {
        assertEquals("Ann", ((JSONObject) logicService.runAsync("echo", "{\"name\":\"Ann\"}").get()).getString("name"));
        // A failing Logic completes the future with null rather than exceptionally.
        assertNull(logicService.runAsync("fail", "{}").get());
        // 32 nested runs, more than the 8 core threads, must all finish within 10 seconds, which
        // relies on the pool adding threads instead of queueing.
        CompletableFuture<?>[] nested = IntStream.range(0, 32).mapToObj(i -> logicService.runAsync("slave", "{}")).toArray(CompletableFuture[]::new);
        CompletableFuture.allOf(nested).get(10, TimeUnit.SECONDS);
    }

    @Test
    void runsRemotelyThroughFeign() {
        // Calls this same application through Feign by its own service name; an unknown service
        // name must surface as LogicException.
        assertEquals("Ann", logicService.remoteRun(applicationName, "echo", "{\"name\":\"Ann\"}").getString("name"));
        assertThrows(LogicException.class, () -> logicService.remoteRun("nowhere", "echo", "{}"));
    }

    @Test
    void runsExpressions() {
        // Both paths must evaluate a + 1 with a = 2 to the Integer 3.
        assertEquals(3, logicService.runExpression("a + 1", Map.of("a", 2)));
        assertEquals(3, logicNewTranService.runNewTranExpression("a + 1", Map.of("a", 2)));
    }

    @Test
    void reportsErrors() {
        // An unknown name comes back over HTTP as code 404 with the name in the message.
        JSONObject unknown = post("none", "{}");
        assertEquals(404, unknown.getInt("code"));
        assertTrue(unknown.getString("msg").contains("none"));
        LogicException fail = assertThrows(LogicException.class, () -> logicService.run("fail", "{}"));
        assertEquals(500, fail.getCode());
        assertEquals("fail", fail.getLogicName());
        // A Logic that calls the failing one reports its own name but keeps the inner failure's
        // message.
        LogicException outer = assertThrows(LogicException.class, () -> logicService.run("outerFail", "{}"));
        assertEquals("outerFail", outer.getLogicName());
        assertEquals(fail.getMessage(), outer.getMessage());
    }
}
