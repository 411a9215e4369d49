/*
 * Unlike the other services here, it works on raw fastjson JSONObject arguments and results
 * instead of the request envelope.
 */
package kr.soltadex.report.service.define;

import com.alibaba.fastjson.JSONObject;

public interface ReportDataService {
    JSONObject getData(JSONObject args);
}
