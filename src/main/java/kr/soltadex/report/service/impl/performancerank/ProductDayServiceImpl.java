/*
 * Ranks a team's products by units sold in a time window, read from commission records in MongoDB.
 * getData covers a single day; getProductRank confirms the team through the team agent and loads
 * the team's product ids. It then sums quantity and amount per product over the team's personal
 * records and its team-type records. Products with sales come first, sorted by count, and the
 * team's other products follow with zero figures. Each row is built from details fetched through
 * the product agent.
 */
package kr.soltadex.report.service.impl.performancerank;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import kr.soltadex.business.common.agent.ProductAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.ReportDataService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

//每天 适用于商品日销售额排行榜
@Service("performanceRankProductDayServiceImpl")
public class ProductDayServiceImpl implements ReportDataService {
    private static final Logger log = LogManager.getLogger(ProductDayServiceImpl.class);
    @Autowired
    MongoTemplate mongo_template;
    /**
     * Team lookup over REST, used here only to confirm the team exists before any query runs.
     */
    @Autowired
    TeamAgent team_agent;
    /**
     * Source of the product details that each ranked row is built from.
     */
    @Autowired
    ProductAgent product_agent;

    @Override
    public JSONObject getData(JSONObject param) {
        String begin_date = param.getString("begin_date");
        // Begin and end share one date, the end carrying 23:59:59 so the string range spans the
        // whole day.
        String end_date_last = begin_date + " 23:59:59";
        return getProductRank(param.getString("user_id"), param.getString("team_id"), begin_date, end_date_last);
    }

    /**
     * 团队商品在时间段内的销售排行：有业绩的按销售数量倒序，没有业绩的以零业绩排在后面
     */
    public JSONObject getProductRank(String user_id, String team_id, String begin_date, String end_date_last) {
        JSONObject report_data = new JSONObject();
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        // The agent's answer wraps the team in message; an empty answer and an empty message both
        // reach the same error below.
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }

        //获取团队的商品
        BasicDBObject team_product_query = new BasicDBObject("team_id", team_id);
        BasicDBObject show_key = new BasicDBObject("product_id", "1");
        DBCursor db_cursor = null;
        try {
            // Only product_id is projected; the ids gathered here are the full set of products the
            // ranking may list.
            db_cursor = mongo_template.getCollection("def_team_product").find(team_product_query, show_key);
        } catch (Exception e) {
            log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团队商品失败");
        }
        String product_id = null;
        JSONArray team_product_id_array = new JSONArray();
        while (db_cursor.hasNext()) {
            product_id = StringUtils.valueOf(db_cursor.next().get("product_id"));
            // Rows without a product id are logged and skipped instead of failing the report.
            if (StringUtils.isNull(product_id)) {
                log.error("product id can not be null");
                continue;
            }
            team_product_id_array.add(product_id);
        }
        List<JSONObject> commission_list = new ArrayList<>();
        // With no team products the answer is an empty list, and the commission collection is
        // never queried.
        if (team_product_id_array.isEmpty()) {
            log.error("not find team product:" + team_product_query);
            report_data.put("list", commission_list);
            return report_data;
        }

        //团队个人业绩和下级团队业绩，按商品合计
        BasicDBObject basic_query = new BasicDBObject();
        // The bounds are strings, so the match is by text order: with order_datetime held as
        // yyyy-MM-dd HH:mm:ss text, a time on the begin day sorts after the bare date and before
        // the end's 23:59:59.
        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        order_datetime_query.put("$lte", end_date_last);
        basic_query.put("order_datetime", order_datetime_query);

        // A record counts for the team when it is either of type personal with this team_id or of
        // type team with this from_team_id.
        BasicDBList team_query_list = new BasicDBList();
        BasicDBObject team_query = new BasicDBObject("team_id", team_id);
        team_query.put("type", "personal");
        team_query_list.add(team_query);
        team_query = new BasicDBObject("from_team_id", team_id);
        team_query.put("type", "team");
        team_query_list.add(team_query);

        BasicDBList query_list = new BasicDBList();
        query_list.add(basic_query);
        query_list.add(new BasicDBObject("$or", team_query_list));

        // Grouping by product id sums product_count into sales_count and sales_amount into itself,
        // so records of 3 and 2 units give 5.
        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", "$product_id");
        group_object.put("sales_count", new BasicDBObject("$sum", "$product_count"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", new BasicDBObject("$and", query_list)));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        // An aggregation failure is only logged above; the answer is then an object with no list
        // key, unlike the empty-product case.
        if (ao == null) {
            log.error("not data");
            return report_data;
        }

        JSONObject product_info = null;
        for (DBObject object : ao.results()) {
            product_id = StringUtils.valueOf(object.get("_id"));
            //只列出团队关联的商品
            if (StringUtils.isNull(product_id) || !team_product_id_array.contains(product_id)) {
                continue;
            }
            // Removing each matched id leaves only the products without sales for the second loop;
            // a product whose details cannot be fetched is left out of both parts.
            team_product_id_array.remove(product_id);
            product_info = getProduct(user_id, product_id);
            if (product_info == null) {
                continue;
            }
            // The count defaults to 0 when absent, and the amount is rounded to two places.
            product_info.put("sales_count", NumberUtil.getInt(object.get("sales_count"), 0));
            product_info.put("sales_amount", NumberUtil.round(object.get("sales_amount"), 2));
            commission_list.add(product_info);
        }
        // Descending by count; List.sort is stable, so equal counts keep the aggregation's order.
        commission_list.sort((jo1, jo2) -> jo2.getIntValue("sales_count") - jo1.getIntValue("sales_count"));

        //获取没有业绩的商品信息
        for (int i = 0; i < team_product_id_array.size(); i++) {
            product_info = getProduct(user_id, team_product_id_array.getString(i));
            if (product_info == null) {
                continue;
            }
            product_info.put("sales_amount", 0);
            product_info.put("sales_count", 0);
            commission_list.add(product_info);
        }
        report_data.put("list", commission_list);
        return report_data;
    }

    /**
     * Fetches one product's details for the user; it returns null on an agent exception, a null
     * answer or an empty message, and callers then skip that product.
     */
    private JSONObject getProduct(String user_id, String product_id) {
        JSONObject product_param = new JSONObject();
        product_param.put("user_id", user_id);
        product_param.put("product_id", product_id);
        JSONObject product_info = null;
        try {
            product_info = product_agent.getData(product_param, "/product/v2/queryProductSimpleInfo");
        } catch (Exception e) {
            log.error("get product from rest by id:" + product_id + " error:" + e.getLocalizedMessage(), e);
            return null;
        }
        if (product_info != null) {
            product_info = product_info.getJSONObject("message");
        }
        if (product_info == null || product_info.isEmpty()) {
            log.error("get product from rest by id:" + product_id + " data is null");
            return null;
        }
        return product_info;
    }
}
