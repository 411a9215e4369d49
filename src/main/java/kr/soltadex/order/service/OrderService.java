/*
 * Declares one call that creates an offline order from a request and returns a response wrapper.
 */
package kr.soltadex.order.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Component;

@Component
public interface OrderService {

    DataResponse createOffline(DataRequest data_request);
}
