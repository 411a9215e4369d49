/*
 * Reaches the message service through ServiceAgent, with the base URL from message.service.url,
 * and adds an overload that takes a whole DataRequest.
 */
package kr.soltadex.business.common.feignclient;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.ServiceAgent;
import kr.soltadex.starter.model.DataRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Client of the platform's message service.
 */
@Component
public class MessageService extends ServiceAgent {
    public MessageService(@Value("${message.service.url}") String base_url) {
        super(base_url);
    }

    /**
     * Path comes first here but second in the inherited method, and only the request's data is
     * sent, since getData wraps it in a new DataRequest.
     */
    public JSONObject getData(String path, DataRequest request) {
        return getData(request.getData(), path);
    }
}
