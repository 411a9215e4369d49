package kr.soltadex.starter.util.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * String access to Redis; setDataBase selects the database for the calls that follow.
 */
@Component
public class RedisClient {
    @Autowired
    StringRedisTemplate template;

    private final ValueOps value_ops = new ValueOps();

    /**
     * Changes the database on the shared connection factory, so every later call through this
     * template goes to that database, not only this caller's.
     */
    public void setDataBase(int index) {
        ((JedisConnectionFactory) template.getConnectionFactory()).setDatabase(index);
    }

    public boolean exists(String key) {
        return template.hasKey(key);
    }

    public ValueOps getValueOps() {
        return value_ops;
    }

    public class ValueOps {
        public String getValueString(String key) {
            return template.opsForValue().get(key);
        }

        public void setValueStringWithExpire(String key, String value, long timeout, TimeUnit unit) {
            template.opsForValue().set(key, value, timeout, unit);
        }

        /** Sets the key with its expiry in one step, only when it is absent; true when this call set it. */
        public boolean setValueStringIfAbsent(String key, String value, long timeout, TimeUnit unit) {
            // SET with NX and PX in one command, so the key never exists without its expiry. Jedis
            // answers "OK" only when this call set the key. The timeout is sent in milliseconds.
            return template.execute((RedisCallback<Boolean>) connection -> "OK".equals(
                    ((Jedis) connection.getNativeConnection()).set(key, value, "NX", "PX", unit.toMillis(timeout))));
        }

        public void remove(String key) {
            template.delete(key);
        }
    }
}
