/*
 * Uses Redisson to store values as JSON text under string keys and to run code under a distributed
 * lock. set writes a value with JSONObject.valueToString and get reads it back with JSONTokener,
 * so a stored map comes back as a JSONObject and a number comes back as a Number.
 */
package com.af.v4.system.common.redis;

import com.af.v4.system.common.core.exception.ServiceException;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.stereotype.Component;

/***
 * Redis操作，值以JSON文本保存
 */
@Component
public class RedisService {
    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    private RBucket<String> bucket(String key) {
        // StringCodec stores the JSON text as plain text instead of Redisson's own encoding.
        return redissonClient.getBucket(key, StringCodec.INSTANCE);
    }

    public Object get(String key) {
        String value = bucket(key).get();
        // A missing or expired key gives null rather than a parse error.
        return value == null ? null : new JSONTokener(value).nextValue();
    }

    public void set(String key, Object value, long seconds) {
        bucket(key).set(JSONObject.valueToString(value), Duration.ofSeconds(seconds));
    }

    /***
     * 加锁执行
     * @param key 锁名
     * @param waitSeconds 等待时间
     * @param leaseSeconds 持有时间
     * @param action 执行内容
     */
    public void lock(String key, long waitSeconds, long leaseSeconds, Runnable action) {
        // The ":lock" suffix keeps the lock apart from a value stored under the same key.
        RLock lock = redissonClient.getLock(key + ":lock");
        try {
            if (!lock.tryLock(waitSeconds, leaseSeconds, TimeUnit.SECONDS)) {
                throw new ServiceException("获取锁[" + key + "]超时", 500);
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so code further up the stack can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ServiceException("获取锁[" + key + "]被中断", 500);
        }
        // The action runs only after the lock is held, and finally releases the lock even if the
        // action throws.
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }
}
