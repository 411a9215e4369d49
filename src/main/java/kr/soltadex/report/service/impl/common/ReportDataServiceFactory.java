/*
 * Looks up a ReportDataService by Spring bean name through SpringUtils and casts the returned
 * bean.
 */
package kr.soltadex.report.service.impl.common;

import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.report.service.define.ReportDataService;

import org.springframework.stereotype.Component;

@Component
public class ReportDataServiceFactory {
    public ReportDataService getReportDataService(String bean_name){
        return (ReportDataService)SpringUtils.getBean(bean_name);
    }
}
