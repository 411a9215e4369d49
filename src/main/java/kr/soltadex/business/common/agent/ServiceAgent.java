package kr.soltadex.business.common.agent;

import java.util.HashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import okhttp3.Response;

/**
 * Asks one of the platform's other services: posts param as the data of a DataRequest to the
 * service's base URL plus path and gives back the data of its answer.
 */
public abstract class ServiceAgent {
    private final String base_url;

    protected ServiceAgent(String base_url) {
        this.base_url = base_url;
    }

    public JSONObject getData(JSONObject param, String path) {
        DataRequest request = new DataRequest();
        request.setData(param);
        DataResponse response;
        // path is appended to base_url as is, so one of them must supply the separating slash.
        // Each HttpClient shares one static OkHttpClient, and try-with-resources closes the reply
        // so its connection goes back to the pool.
        try (Response reply = new HttpClient().post(base_url + path, new HashMap<>(), request.toString())) {
            response = JSONObject.parseObject(reply.body().string(), DataResponse.class);
        } catch (Exception e) {
            // Network, HTTP-body and parse failures all become a CommonException carrying the
            // default code -1.
            throw new CommonException("call " + path + " error:" + e.getMessage());
        }
        // An empty answer parses to null and fails with code -1; any non-SUCCESS status fails with
        // the service's own code and msg.
        if (response == null || response.getStatus() != Status.SUCCESS) {
            throw new CommonException(response == null ? "-1" : response.getCode(), "call " + path + " failed:" + (response == null ? "" : response.getMsg()));
        }
        return (JSONObject) JSON.toJSON(response.getData());
    }
}
