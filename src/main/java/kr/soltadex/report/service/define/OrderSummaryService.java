/*
 * Contract for fetching order summary data from a DataRequest envelope and returning it as a
 * DataResponse.
 */
package kr.soltadex.report.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface OrderSummaryService {
    /**
     * @Description 获取订单汇总数据
     **/
    DataResponse getData(DataRequest request);
}
