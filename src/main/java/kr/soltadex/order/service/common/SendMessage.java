/*
 * Sends system messages through the message service's /sysMessage/sendMessage endpoint, either one
 * JSON payload per call or a batch looped one at a time. Both methods wrap the work in a Runnable
 * but call run() directly, so the send happens on the caller's thread before the method returns.
 * Remote failures are logged and swallowed; only an empty single payload raises an error.
 */
package kr.soltadex.order.service.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendMessage {

    private static final Logger log = LogManager.getLogger(SendMessage.class);

    @Autowired
    MessageService messageService;

    //发送系统消息
    public void sendBackground(final JSONObject param) {
        // A null or empty payload throws CommonException to the caller, and nothing is sent.
        if (param == null || param.isEmpty()) {
            log.error("param can not be null");
            throw new CommonException("发送内容不能为空");
        }
        log.debug("message content:" + param);
        Runnable sendMessage = new Runnable() {
            @Override
            public void run() {
                DataRequest data_request = new DataRequest();
                data_request.setData(param);
                messageService.getData("/sysMessage/sendMessage", data_request);
            }
        };
        // Any exception from the remote call is logged here and not rethrown, so callers cannot
        // tell a failed send from a successful one.
        try {
            sendMessage.run();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }
    }

    //批量发送系统消息
    public void batchSendBackground(final JSONArray param) {
        // Unlike the single send, an empty batch only logs and returns without throwing.
        if (param == null || param.isEmpty()) {
            log.error("param is null");
            return;
        }
        Runnable sendMessage = new Runnable() {
            @Override
            public void run() {
                int count = param.size();
                JSONObject temp_param = null;
                for (int i = 0; i < count; i++) {
                    temp_param = param.getJSONObject(i);
                    // Null or empty elements are skipped. Each remaining element goes through
                    // sendBackground inside its own try, so one failure does not stop the rest.
                    if (temp_param == null || temp_param.isEmpty()) {
                        log.error("param is null");
                        continue;
                    }
                    try {
                        sendBackground(temp_param);
                    } catch (Exception e) {
                        log.error("send message error:" + e.getLocalizedMessage(), e);
                    }
                }
            }
        };
        try {
            sendMessage.run();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }
    }
}
