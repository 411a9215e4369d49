/*
 * Serves a product sales ranking over a caller-chosen date range: it checks the range, clamps its
 * end to today, and passes it to the day service's getProductRank with the end moved to the last
 * second of its day.
 */
package kr.soltadex.report.service.impl.performancerank;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.report.service.define.ReportDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

//自定义时间段 适用于商品销售额排行榜
@Service("performanceRankProductCustomServiceImpl")
public class ProductCustomServiceImpl implements ReportDataService {
    @Autowired
    ProductDayServiceImpl product_day_service;

    @Override
    public JSONObject getData(JSONObject param) {
        String begin_date = param.getString("begin_date");
        LocalDate ld_begin_date = TimeUtils.parse(begin_date);
        LocalDate ld_now = LocalDate.now();
        if (ld_now.isBefore(ld_begin_date)) {
            throw new CommonException("开始时间不能大于当前时间");
        }
        String end_date = param.getString("end_date");
        LocalDate ld_end_date = TimeUtils.parse(end_date);
        // An end date of today or later is clamped to today, so the range never reaches into the
        // future.
        if (ld_now.isBefore(ld_end_date) || ld_now.isEqual(ld_end_date)) {
            ld_end_date = ld_now;
        }
        // Whole days are counted from begin to the clamped end; 366 still passes, so a full leap
        // year fits, while 367 throws.
        long days = ld_begin_date.until(ld_end_date, ChronoUnit.DAYS);
        if (days > 366) {
            throw new CommonException("两个时间不能超过一年");
        }
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Only the end is reformatted and suffixed with 23:59:59 so its whole day is included;
        // begin_date goes on exactly as received.
        String end_date_last = dtf.format(ld_end_date) + " 23:59:59";
        return product_day_service.getProductRank(param.getString("user_id"), param.getString("team_id"), begin_date, end_date_last);
    }
}
