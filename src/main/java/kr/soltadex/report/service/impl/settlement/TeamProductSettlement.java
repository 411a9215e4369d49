/*
 * Totals a team's paid commission income per product. The rows counted are the team's own personal
 * earnings plus team earnings that came from it. A MongoDB aggregation groups those rows by
 * product_id and sorts them by computed income. Each product is then looked up through the product
 * agent, tagged with its name and images, added to the list and folded into a summary by the merge
 * operator. Products that fail conversion or lookup are logged and left out of both the list and
 * the summary.
 */
package kr.soltadex.report.service.impl.settlement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

import kr.soltadex.business.common.agent.ProductAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 功能描述：团队的结算：登录人团队的销售情况，销售商品的收益情况
 *
 */
@Component
public class TeamProductSettlement {

    private static final Logger log = LogManager.getLogger(TeamProductSettlement.class);

    @Autowired
    MongoTemplate mongo_template;
    @Autowired
    ProductAgent product_agent;

    /**
     * 获取团队商品的结算数据<br />
     * @return JSONObject
    */
    public JSONObject getData(String team_id, String user_id, String begin_date_str, String end_date_str) {
        JSONObject report_data = new JSONObject();
        JSONObject settlement_map = new JSONObject();
        List<JSONObject> settlement_ja = new ArrayList<>();
        // 统计条件
        BasicDBObject basic_query = new BasicDBObject("status", "3");//已支付
        BasicDBObject order_datetime_query = new BasicDBObject();
        // Each date bound is applied only when it is given. With neither bound, no order_datetime
        // filter is added and every paid row counts.
        if (StringUtils.isNotNull(begin_date_str)) {
            order_datetime_query.put("$gte", begin_date_str);
        }
        if (StringUtils.isNotNull(end_date_str)) {
            order_datetime_query.put("$lte", end_date_str);
        }
        if (!order_datetime_query.isEmpty()) {
            basic_query.put("order_datetime", order_datetime_query);
        }
        // The $or admits this team's personal rows and team-type rows whose from_team_id is this
        // team. The $and applies the paid status and date conditions to both kinds.
        BasicDBList team_query_list = new BasicDBList();
        BasicDBObject team_query = new BasicDBObject("team_id", team_id);
        team_query.put("type", "personal");//成员收益
        team_query_list.add(team_query);
        team_query = new BasicDBObject("from_team_id", team_id);
        team_query.put("type", "team");//团队收益
        team_query_list.add(team_query);
        BasicDBList query_list = new BasicDBList();
        query_list.add(basic_query);
        query_list.add(new BasicDBObject("$or", team_query_list));
        BasicDBObject match_query = new BasicDBObject("$and", query_list);
        // 分组
        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", "$product_id");
        BasicDBList amount_list = new BasicDBList();
        amount_list.add(new BasicDBObject("$ifNull",new Object[] {"$team_member_commission_id",""}));
        // As a BSON array, this makes the $in test true when team_member_commission_id is missing,
        // null or empty.
        amount_list.add(new Object[] {null,""});
        BasicDBObject amount_object = new BasicDBObject();
        amount_object.put("$in", amount_list);
        // is_recive_parent_amount 为 Y 时取实际提供金额，否则取提供金额
        BasicDBObject recive_amount_db = new BasicDBObject("$cond", new Object[] {
                new BasicDBObject("$eq",new Object[] {"$is_recive_parent_amount","Y"}),
                new BasicDBObject("$ifNull",new Object[] {"$parent_recive_amount",0}),
                new BasicDBObject("$ifNull",new Object[] {"$parent_amount",0})});
        // Uses the same income rule as the member report: sales_amount when there is no commission
        // id, otherwise the flagged parent amount, minus (amount + adjust_amount). For example,
        // sales 80, amount 50 and adjust 0 give 30. Only this field is summed per product.
        group_object.put("income_amount", new BasicDBObject("$sum",
                new BasicDBObject("$subtract",new Object[] {
                        new BasicDBObject("$cond",new Object[] {amount_object,
                                new BasicDBObject("$ifNull",new Object[] {"$sales_amount",0}),
                                recive_amount_db}),
                        new BasicDBObject("$add", new Object[] {
                                "$amount",new BasicDBObject("$ifNull",new Object[] {"$adjust_amount",0})})})));// 收入金额：无成员佣金ID时取销售金额，否则取上级提供金额，再减去付款金额及调整金额
        // 排序
        BasicDBObject sort_object = new BasicDBObject("income_amount", -1);
        // Filter, then group per product, then sort descending by income; the returned list keeps
        // that order.
        List aggregate_list = new ArrayList<BasicDBObject>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        aggregate_list.add(new BasicDBObject("$sort", sort_object));
        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取数据失败");
        }
        String product_id = null;
        double commission_amount = 0;
        double adjust_amount = 0;
        JSONObject temp_settlement_jo = null;
        JSONObject summary_settlement_jo = null;
        JSONObject product_info = null;
        JSONObject product_param = new JSONObject();
        Iterable<DBObject> ao_data = ao==null ? new ArrayList<>() : ao.results();
        for(DBObject object : ao_data){
            try {
                temp_settlement_jo = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_settlement_jo==null || temp_settlement_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }
            product_id = StringUtils.valueOf(object.get("_id"));
            if (StringUtils.isNull(product_id)) {
                log.error("product id is null");
                continue;
            }
            // One params object is reused, so both keys are overwritten on each pass. The caller's
            // user_id goes along with every product lookup.
            product_param.put("user_id", user_id);
            product_param.put("product_id", product_id);
            try {
                product_info = product_agent.getData(product_param, "/product/v2/queryProductSimpleInfo");
            } catch (Exception e) {
                log.error("get product from rest by id:" + product_id + " error:" + e.getLocalizedMessage(), e);
                continue;
            }
            // The product record sits under message. A reply with no message, or an empty one,
            // drops that product row.
            if (product_info!=null) {product_info = product_info.getJSONObject("message");}
            if (product_info==null || product_info.isEmpty()) {
                log.error("get product from rest by id:" + product_id + " data is null");
                continue;
            }
            // _id held the grouped product id; explicit product_id, name and image-list fields
            // replace it.
            temp_settlement_jo.remove("_id");
            temp_settlement_jo.put("product_id", product_id);
            temp_settlement_jo.put("product_image_url", product_info.getJSONArray("product_image_url"));
            temp_settlement_jo.put("product_name", product_info.getString("product_name"));
            // income_amount
            temp_settlement_jo.put("income_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("income_amount")));
            // list
            settlement_map.put(product_id, temp_settlement_jo);
            // Each list entry holds only income_amount plus the product fields.
            settlement_ja.add(temp_settlement_jo);
            // summary
            if (summary_settlement_jo==null) {
                // The copy protects the list entry, because merge writes into its first argument.
                summary_settlement_jo = JSONObject.parseObject(temp_settlement_jo.toJSONString());
                continue;
            }
            summary_settlement_jo = merge.apply(summary_settlement_jo, temp_settlement_jo);// 汇总金额数据
        }
        if(summary_settlement_jo != null){
            // The summary starts as a copy of a product row, so the product fields are removed and
            // only the income total remains. If no product was kept, summary_info stays null.
            summary_settlement_jo.remove("product_id");
            summary_settlement_jo.remove("product_name");
            summary_settlement_jo.remove("product_image_url");
        }
        report_data.put("summary_info", summary_settlement_jo);//汇总值
        report_data.put("list", settlement_ja);//列表数据
        return report_data;
    }

    public BinaryOperator<JSONObject> merge = (one, two) -> {
        // Adds the rounded income_amount of two into one and returns one, mutated. A missing value
        // reads as 0; for example, 12.5 and 7.5 give 20.
        double one_income_amount = NumberUtil.round(one.getDoubleValue("income_amount"));
        double two_income_amount = NumberUtil.round(two.getDoubleValue("income_amount"));
        one.put("income_amount", NumberUtil.round(one_income_amount+two_income_amount));
        return one;
    };

}
