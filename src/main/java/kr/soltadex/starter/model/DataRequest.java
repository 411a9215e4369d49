package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * The request envelope of every endpoint; the job's parameters are in data.
 */
@Data
public class DataRequest {
    private String id;
    private String method;
    private String sign;
    private String source;
    private String timestamp;
    private String access_key;
    private JSONObject data;

    /**
     * A request prints as JSON of every field, data included.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
