/*
 * Builds the unsettled income ranking of one team per product. It first confirms through TeamAgent
 * that the team exists. Then it aggregates commission records in MongoDB into one income total per
 * product, sorted highest first. Each product row gets its name and images from ProductAgent. Rows
 * that cannot be converted, or whose product lookup fails, are dropped. The kept rows are folded
 * into a summary with NotSettlementRankServiceImpl.merge. The result holds summary_info and list;
 * when nothing is kept, summary_info is null and list is empty.
 */
package kr.soltadex.report.service.impl.notsettlement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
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

@Service("noSettlementProductServiceImpl")
public class ProductServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(ProductServiceImpl.class);

    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    ProductAgent product_agent;

    @Autowired
    TeamAgent team_agent;

    @Override
    public JSONObject getData(JSONObject param) {

        JSONObject report_data = new JSONObject();

        String user_id;
        String team_id;
        JSONObject team_info = null;
        JSONObject team_param;

        user_id = param.getString("user_id");
        team_id = param.getString("team_id");

        team_info = null;
        team_param = new JSONObject();
        team_param.put("team_id", team_id);
        try{
            // The agent's reply wraps the team under message. A thrown error and an absent or
            // empty team both raise the same CommonException, which aborts the whole report.
            team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
        }catch (Exception e){
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        if(team_info != null && !team_info.isEmpty()){
            team_info = team_info.getJSONObject("message");
        }

        if(team_info == null || team_info.isEmpty()){
            log.error("not find team form rest:" + team_param);
            throw new CommonException("团队信息有误");
        }

        JSONObject settlement_map = new JSONObject();
        List<JSONObject> settlement_ja = new ArrayList<>();

        // Two kinds of record match: personal records whose team_id is this team, and team records
        // whose from_team_id is this team. Status "3" is excluded in both branches.
        BasicDBList team_query_list = new BasicDBList();
        BasicDBObject team_query = new BasicDBObject("team_id", team_id);
        team_query.put("type", "personal");
        team_query.put("status", new BasicDBObject("$ne", "3"));
        team_query_list.add(team_query);

        team_query = new BasicDBObject("from_team_id", team_id);
        team_query.put("type", "team");
        team_query.put("status", new BasicDBObject("$ne", "3"));
        team_query_list.add(team_query);

        BasicDBObject match_query = new BasicDBObject("$or", team_query_list);

        BasicDBObject group_object = new BasicDBObject();
        // Records are grouped by product, so each output _id is a product_id. Only income_amount
        // is aggregated, so list rows carry no other amount fields.
        group_object.put("_id", "$product_id");

        BasicDBList amount_list;
        BasicDBObject amount_object;

        // income: sales amount when there is no team member commission id, otherwise the parent (received) amount; minus amount
        amount_list = new BasicDBList();
        // $ifNull turns a missing commission id into "", so the $in test treats a missing, null or
        // empty id alike as having no member commission.
        amount_list.add(new BasicDBObject("$ifNull", new Object[]{"$team_member_commission_id", ""}));
        amount_list.add(new Object[]{null, ""});
        amount_object = new BasicDBObject("$in", amount_list);
        // Missing parent amounts count as 0. For example, a record with sales 100, amount 30 and
        // no commission id gives 70. A record with an id, flag "Y", parent_recive_amount 50 and
        // amount 20 gives 30, so that product's income is 100.
        group_object.put("income_amount", new BasicDBObject("$sum", new BasicDBObject("$subtract", new Object[]{new BasicDBObject("$cond", new Object[]{amount_object, "$sales_amount", new BasicDBObject("$cond", new Object[]{new BasicDBObject("$eq", new Object[]{"$is_recive_parent_amount", "Y"}), new BasicDBObject("$ifNull", new Object[]{"$parent_recive_amount", 0}), new BasicDBObject("$ifNull", new Object[]{"$parent_amount", 0})})}), "$amount"})));

        // The database does the sorting, and the loop appends rows in result order, so list stays
        // ranked by income even when rows are skipped.
        BasicDBObject sort_object = new BasicDBObject("income_amount", -1);

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        aggregate_list.add(new BasicDBObject("$sort", sort_object));

        AggregationOutput ao = null;

        try{
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        }catch (Exception e){
            log.error("get data error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取数据失败");
        }

        String product_id = null;
        double commission_amount = 0.00D;
        double adjust_amount = 0.00D;

        JSONObject temp_settlement_jo = null;
        JSONObject summary_settlement_jo = null;

        JSONObject product_info = null;
        JSONObject product_param = new JSONObject();

        for (DBObject object : ao.results()) {

            try{
                // The driver's map is round-tripped through a JSON string to get a mutable
                // fastjson object. A failure skips only this product.
                temp_settlement_jo = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            }catch (Exception e){
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }

            if(temp_settlement_jo ==null || temp_settlement_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }

            product_id = StringUtils.valueOf(object.get("_id"));

            if(StringUtils.isNull(product_id)){
                log.error("product id is null");
                continue;
            }

            // product_param is reused across iterations, and both keys are overwritten each time,
            // so no earlier product's id carries over.
            product_param.put("user_id", user_id);
            product_param.put("product_id", product_id);
            try{
                product_info = product_agent.getData(product_param, "/product/v2/queryProductSimpleInfo");
            }catch (Exception e){
                log.error("get product from rest by id:" + product_id + " error:" + e.getLocalizedMessage(), e);
                continue;
            }

            // A missing or empty message payload skips the product, which then counts in neither
            // the list nor the summary.
            if(product_info != null){
                product_info = product_info.getJSONObject("message");
            }

            if(product_info == null || product_info.isEmpty()){
                log.error("get product from rest by id:" + product_id + " data is null");
                continue;
            }

            // The grouping key _id is replaced by a named product_id field next to the display
            // fields.
            temp_settlement_jo.remove("_id");
            temp_settlement_jo.put("product_id", product_id);
            temp_settlement_jo.put("product_image_url", product_info.getJSONArray("product_image_url"));
            temp_settlement_jo.put("product_name", product_info.getString("product_name"));

            temp_settlement_jo.put("income_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("income_amount")));

            settlement_map.put(product_id, temp_settlement_jo);

            settlement_ja.add(temp_settlement_jo);

            if(summary_settlement_jo == null){
                // The first row is deep-copied through a JSON string because merge writes into its
                // first argument. Merging into the list row itself would change the first list
                // entry. Later rows are added onto this copy.
                summary_settlement_jo = JSONObject.parseObject(temp_settlement_jo.toJSONString());
            }else{
                summary_settlement_jo = NotSettlementRankServiceImpl.merge.apply(summary_settlement_jo, temp_settlement_jo);
            }
        }

        report_data.put("summary_info", summary_settlement_jo);
        report_data.put("list", settlement_ja);

        return report_data;
    }
}
