package kr.soltadex.common.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

/**
 * Signs links of the CDN for its type A authentication, with the key and lifetime (seconds) of
 * the settings ali.cdn.auth.key and ali.cdn.auth.lifetime.
 */
@Component
public class AliCDNUrlAuth {

    @Value("${ali.cdn.auth.key}")
    String auth_key;

    @Value("${ali.cdn.auth.lifetime}")
    long lifetime;

    /**
     * The url with auth_key=timestamp-rand-uid-md5 added, md5 being the hex MD5 of
     * "path-timestamp-rand-uid-key" and timestamp the second (Unix time) the link stops being valid.
     */
    public String getAuthURLA(String url) throws MalformedURLException {
        // Expiry is an absolute second, not a duration: with now at 1000 s and lifetime 1800, the
        // link carries 2800.
        long timestamp = System.currentTimeMillis() / 1000 + lifetime;
        // rand and uid are fixed at "0", but both must still appear in the hashed text and in the
        // parameter, in the same order.
        String rand = "0";
        String uid = "0";
        // Only the path is signed, so host and query do not enter the hash; a malformed url throws
        // MalformedURLException.
        String path = new URL(url).getPath();
        String md5 = DigestUtils.md5DigestAsHex((path + "-" + timestamp + "-" + rand + "-" + uid + "-" + auth_key).getBytes(StandardCharsets.UTF_8));
        // Uses & when the url already has a query string.
        return url + (url.contains("?") ? "&" : "?") + "auth_key=" + timestamp + "-" + rand + "-" + uid + "-" + md5;
    }
}
