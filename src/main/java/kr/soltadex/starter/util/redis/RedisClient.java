package kr.soltadex.starter.util.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * String access to Redis; setDataBase selects the database for the calls that follow.
 */
@Component
public class RedisClient {
    @Autowired
    StringRedisTemplate template;

    private final ValueOps value_ops = new ValueOps();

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

        public void remove(String key) {
            template.delete(key);
        }
    }
}
