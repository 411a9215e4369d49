/*
 * Computes team commissions for paid orders, stores them in MongoDB, and reads them back for
 * queries and CSV exports. commissionCalculate loads an order and fills each product's team
 * product link, parent team and grade scale. It then clears the old commission rows for each
 * product and calls teamOrderProductCommission. That method climbs the team product chain through
 * from_team_product_id and builds one TeamMemberCommission per level via teamProductCommission. It
 * links child and parent amounts, applies the order ratio deduction, inserts the rows and marks
 * the order products settled. The export and init methods rebuild or back-fill those rows from
 * order data, using maps keyed by joined ids and raw update commands sent in batches of at most
 * 1000.
 */
package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.entity.order.TeamMemberCommission;
import kr.soltadex.business.entity.team.TeamCommissionRule;
import kr.soltadex.business.entity.team.TeamMember;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.service.TeamMemberCommissionService;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class TeamMemberCommissionServiceImpl implements TeamMemberCommissionService {

	private static final Logger log = LogManager.getLogger(TeamMemberCommissionServiceImpl.class);
	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	RedisClient redisClient;
	@Autowired
	UserTeamAuthority userTeamAuthority;
	/**
	 * Remote team service client, used only to fetch the buyer's grade in the product's team
	 * through the "/team/getTeamMemberGrade" path.
	 */
	@Autowired
	TeamAgent teamAgent;
	/**
	 * Supplies the commission scale for every level above the first in teamOrderProductCommission,
	 * and may also set the recipient user_id for that level.
	 */
	@Autowired
	UserRedisUtils userRedisUtils;

	private JSONArray setOrderDetailProductParentTeam(JSONArray order_product_array, String grade_id) {
		// Null or empty input is logged and returned unchanged, so the caller must still check for
		// emptiness. Otherwise the input objects are mutated in place and collected into a new
		// array in the same order.
		if (order_product_array == null || order_product_array.isEmpty()) {
			log.error("order product array can not be null");
			return order_product_array;
		}
		String parent_team_id = null;
		String team_product_id = null;
		JSONObject order_product_info = null;
		int order_product_length = order_product_array.size();
		JSONArray newOrderProduct = new JSONArray();
		for (int i = 0; i < order_product_length; i++) {
			order_product_info = order_product_array.getJSONObject(i);
			team_product_id = order_product_info.getString("team_product_id");
			// Products that name a team but no team product are matched in def_team_product by
			// team_id plus product_id. A match gives the product its team product id, its parent
			// team (the team product's from_team_id) and its commission rule id.
			if (StringUtils.isNull(team_product_id) && StringUtils.isNotNull(order_product_info.getString("team_id"))) {
				BasicDBObject queryTeamProduct = new BasicDBObject();
				queryTeamProduct.put("team_id", order_product_info.getString("team_id"));
				queryTeamProduct.put("product_id", order_product_info.getString("product_id"));
				try {
					DBObject teamProduct = mongoTemplate.getCollection("def_team_product").findOne(queryTeamProduct);
					if (teamProduct != null) {
						order_product_info.put("team_product_id", teamProduct.get("_id").toString());
						order_product_info.put("parent_team_id", StringUtils.valueOf(teamProduct.get("from_team_id")));
						order_product_info.put("team_commission_rule_id",
								teamProduct.get("team_commission_rule_id"));
					} else {
						// With no matching team product, team_id is dropped so the item carries
						// neither key. commissionCalculate then skips it because team_product_id
						// stays empty.
						order_product_info.remove("team_id");
					}
				} catch (Exception e) {
					// Lookup errors are only printed, and the item continues with whatever keys it
					// already had.
					e.printStackTrace();
				}

			}
			// Re-read after the block above, because that block may have just filled
			// team_product_id and parent_team_id.
			team_product_id = order_product_info.getString("team_product_id");
			parent_team_id = order_product_info.getString("parent_team_id");
			// This covers items that arrived with a team product id but no parent team. The team
			// product's _id is looked up directly, and a malformed id only logs an error.
			if (StringUtils.isNull(parent_team_id) && StringUtils.isNotNull(team_product_id)) {
				try {
					BasicDBObject queryTeamProduct = new BasicDBObject();
					queryTeamProduct.put("_id", new ObjectId(team_product_id));
					DBObject teamProduct = mongoTemplate.getCollection("def_team_product").findOne(queryTeamProduct);
					if (teamProduct != null) {
						order_product_info.put("parent_team_id",
								StringUtils.valueOf(teamProduct.get("from_team_id")));
					}
				} catch (Exception e) {
					log.error("string to objectid error:" + e.getLocalizedMessage(), e);
				}

			}
			String team_commission_rule_id = order_product_info.getString("team_commission_rule_id");
			// A rule scale is applied only when both a rule id and the buyer's grade are known. An
			// empty grade_id from commissionCalculate skips this step.
			if (StringUtils.isNotNull(team_commission_rule_id)&&StringUtils.isNotNull(grade_id)) {
				DBObject commission = mongoTemplate.getCollection("def_team_commission_rule")
						.findOne(new BasicDBObject("_id", new ObjectId(team_commission_rule_id)));
				if (commission != null) {
					// The rule's grades field is parsed as an array of objects holding grade_id
					// and grade_scale. The first object whose grade_id equals the buyer's grade
					// wins because of the break.
					JSONArray grades = JSONArray.parseArray(commission.get("grades").toString());
					for (int j = 0; j < grades.size(); j++) {
						if(grade_id.equals(grades.getJSONObject(j).get("grade_id"))){
							order_product_info.put("commission_scale",
									grades.getJSONObject(j).getString("grade_scale"));
							break;
						}
					}
				}
			}

			newOrderProduct.add(order_product_info);
		}
		return newOrderProduct;
	}

	private String get_order_commission_scale(JSONObject product_info, String user_id) {
		// Returns "" whenever a scale cannot be found, so the caller keeps any scale set earlier
		// by setOrderDetailProductParentTeam. A missing team product id, a missing team id, a rule
		// id that is absent or blank, no rule document, no grades, no membership or no matching
		// grade all give "".
		String team_product_id = product_info.getString("team_product_id");
		if (StringUtils.isNull(team_product_id)) {
			log.error("team product id is null");
			return "";
		}
		String team_id = product_info.getString("team_id");
		if (StringUtils.isNull(team_id)) {
			log.error("team id is null");
			return "";
		}
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("_id", new ObjectId(team_product_id));
		DBObject dbObject = mongoTemplate.getCollection("def_team_product").findOne(basicDBObject);
		Map map = dbObject.toMap();
		//情况一：查询def_team_commission_rule
		if (!map.containsKey("team_commission_rule_id") || null == map.get("team_commission_rule_id"))
			return "";
		// The stored rule id may be an ObjectId or a string. toString gives the hex text that the
		// ObjectId constructor below needs.
		String team_commission_rule_id = map.get("team_commission_rule_id").toString();
		if (StringUtils.isNull(team_commission_rule_id)) {
			return "";
		}
		TeamCommissionRule teamCommissionRule = mongoTemplate.findOne(Query.query(Criteria.where("_id")
				.is(new ObjectId(team_commission_rule_id))), TeamCommissionRule.class);
		//情况二：获取grade_id，根据用户所在团队以及定额规则中的团队id和会员等级，查询commission_scale
		String commission_scale = "";
		if(null != teamCommissionRule){
			JSONArray grades = teamCommissionRule.getGrades();
			if(null != grades){
				// Membership is looked up by the product's team and the given user, so the grade
				// comes from the user's own record in that team.
				TeamMember teamMember = mongoTemplate.findOne(Query.query(Criteria.where("team_id").is(team_id).and("user_id").is(user_id)), TeamMember.class);
				if(null != teamMember){
					String grade_id = teamMember.getGrade_id();
					// There is no break, so the last grade item that matches wins.
					for(int i=0; i<grades.size(); i++){
						JSONObject gradeItem = grades.getJSONObject(i);
						// containsValue compares grade_id against every field value of the item,
						// not only its grade_id field.
						if(gradeItem.containsValue(grade_id)){
							commission_scale = gradeItem.getString("grade_scale");
						}
					}
				}
			}
		}
		return commission_scale;
	}

	/**
	 * 批量计算提成信息
	 */
	@Override
	public DataResponse commissionCalculate(DataRequest request) {
		// Takes order_id, or an order_no resolved to order_id through def_order, and requires the
		// order to have pay_status "1". It returns code -1 for missing input, an id that is not an
		// ObjectId, a missing order or an empty product list. It returns success without any
		// calculation when the rounded pay amount is 0 or less. Errors for a single product are
		// logged and skipped, so success can be returned even when some products got no
		// commission.
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错");
			return response;
		}
		BasicDBObject show_key = new BasicDBObject();
		DBObject order_db = null;
		String order_id = "";
		// When both keys are present, order_id takes precedence over order_no.
		if (data.containsKey("order_id")) {
			order_id = data.getString("order_id");
		} else if (data.containsKey("order_no")) {
			String order_no = data.getString("order_no");
			if (StringUtils.isNotNull(order_no)) {
				// The projection asks only for order_id, and Mongo also returns _id by default.
				show_key.put("order_id", "1");
				BasicDBObject query = new BasicDBObject();
				query.put("order_no", order_no);
				try {
					order_db = mongoTemplate.getCollection("def_order").findOne(query, show_key);
				} catch (Exception e) {
					log.error("get order by:" + query + " error:" + e.getLocalizedMessage(), e);
				}
				if (order_db == null) {
					log.error("not find order by:" + query);
					response.setStatus(Status.FAILED).setCode("-1").setMsg("订单编号有误");
					return response;
				}
			}
			// If order_no is blank no lookup runs and order_db stays null. The conversion then
			// throws and is logged, and the empty object triggers the failure return below.
			JSONObject order_jo = new JSONObject();
			try {
				order_jo = JSONObject.parseObject(JSON.toJSONString(order_db.toMap()));
			} catch (Exception e) {
				log.error(" error:" + e.getLocalizedMessage(), e);
			}
			if (order_jo == null || order_jo.isEmpty()) {
				log.error("order info is null");
				response.setStatus(Status.FAILED).setCode("-1").setMsg("未查找到订单信息");
				return response;
			}
			order_id = order_jo.getString("order_id");
		}
		if (StringUtils.isNull(order_id)) {
			response.setStatus(Status.FAILED).setCode("-1").setMsg("请输入要计算提成的订单");
			return response;
		}
		// This filter is reused later as the delete filter on def_team_member_commission, with
		// product_id overwritten for each product in turn.
		BasicDBObject query = new BasicDBObject();
		query.put("order_id", order_id);
		BasicDBObject order_query = new BasicDBObject();
		BasicDBObject basic_query = new BasicDBObject();
		// new ObjectId throws for any text that is not a 24-digit hex id, and that becomes a -1
		// parameter error.
		try {
			basic_query.put("_id", new ObjectId(order_id));
		} catch (Exception e) {
			log.error("not objectid error:" + e.getLocalizedMessage(), e);
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}
		basic_query.put("pay_status", "1");
		BasicDBList product_list = new BasicDBList();
		product_list.add(new BasicDBObject("productList", new BasicDBObject("$elemMatch", new BasicDBObject("commission_status", new BasicDBObject("$eq","0")))));
		product_list.add(new BasicDBObject("productList.commission_status", new BasicDBObject("$exists",false)));
		product_list.add(new BasicDBObject("productList.commission_status", new BasicDBObject("$eq","1")));
		BasicDBObject product_list_query = new BasicDBObject("$or", product_list);
		BasicDBList basic_list = new BasicDBList();
		basic_list.add(basic_query);
		basic_list.add(product_list_query);
		order_query.put("$and", basic_list);
		order_query = basic_query;
		// Projects only the fields used later. ratio and deduction_type drive the ratio deduction,
		// order_vip gives the vip id, and created_date becomes each row's order_datetime.
		show_key.clear();
		show_key.put("order_amount_pay", "1");
		show_key.put("productList", "1");
		show_key.put("order_id", "1");
		show_key.put("user_id", "1");
		show_key.put("order_no", "1");
		show_key.put("created_date", "1");
		show_key.put("order_vip", "1");
		show_key.put("pay_date", "1");
		show_key.put("ratio", "1");
		show_key.put("deduction_type", "1");
		try {
			order_db = mongoTemplate.getCollection("def_order").findOne(order_query, show_key);
		} catch (Exception e) {
			log.error("get order by:" + order_query + " error:" + e.getLocalizedMessage(), e);
		}
		JSONObject order_jo = null;
		if (order_db == null) {
			log.error("not find order by:" + order_query);
			response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
			return response;
		}
		try {
			order_jo = JSONObject.parseObject(JSON.toJSONString(order_db.toMap()));
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		if (order_jo == null || order_jo.isEmpty()) {
			log.error("order info is null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
			return response;
		}
		JSONArray product_ja = order_jo.getJSONArray("productList");
		if (product_ja == null || product_ja.isEmpty()) {
			log.error("order info is null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("订单商品信息有误");
			return response;
		}

		JSONObject product_info = null;
		String team_id = "";
		// Only the team_id of the last product survives this loop. That single team's grade is
		// used for every product of the order.
		for (int i = 0; i < product_ja.size(); i++) {
			team_id = product_ja.getJSONObject(i).getString("team_id");
		}

		String grade_id = "";
		if (StringUtils.isNotNull(team_id)) {
			JSONObject param_user = new JSONObject();
			param_user.put("user_id", order_jo.getString("user_id"));
			param_user.put("team_id", team_id);
			// When no product has a team, grade_id stays "" and the rule-based scale is skipped
			// for all products.
			grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
		}
		// The enriched array replaces productList, so the later steps see team_product_id,
		// parent_team_id and commission_scale.
		product_ja = setOrderDetailProductParentTeam(product_ja, grade_id);
		order_jo.put("productList", product_ja);
		log.info(order_jo);
		product_info = null;
		int order_product_length = product_ja.size();
		// The pay amount is rounded before the zero test. An order whose total rounds to zero is
		// reported as success with nothing calculated.
		double order_amount = order_jo.getDouble("order_amount_pay");
		order_amount = NumberUtil.round(order_amount);
		if (order_amount <= 0) {
			log.error("order amount pay is 0");
			response.setStatus(Status.SUCCESS).setCode("0").setMsg("订单金额为0");
			return response;
		}
		String is_commission_str = null;
		for (int i = 0; i < order_product_length; i++) {
			product_info = product_ja.getJSONObject(i);
			if (product_info == null || product_info.isEmpty()) {
				log.error("product_jo:" + product_ja + " index:" + i + " data is null");
				continue;
			}
			is_commission_str = product_info.getString("is_commission");
			// The check is case-insensitive, so both "Y" and "y" mark a product as already
			// commissioned and skip it.
			if ("Y".equalsIgnoreCase(is_commission_str)) {
				log.error("product:" + product_info + " is already commission");
				continue;
			}
			String team_product_id = product_info.getString("team_product_id");
			// Products with no team product are plain sales and get no commission rows here.
			if (StringUtils.isNull(team_product_id)) {
				log.info("distribution product:" + product_info + " is not to be commission");
				continue;
			}
			//获取提成比例
			String user_id = order_jo.getString("user_id");
			// A non-empty per-member scale overrides the rule scale. When it is empty, the scale
			// set earlier stays, or none at all, in which case teamOrderProductCommission uses 0.
			String commission_scale = get_order_commission_scale(product_info,user_id);
			if(StringUtils.isNotNull(commission_scale)){
				product_info.put("commission_scale", commission_scale);
			}else{
				log.error("get commission scale is null team_product_id:"+team_product_id+" user id:"+user_id);
			}
			// 只删除将重新计算的商品的旧提成
			query.put("product_id", product_info.getString("product_id"));
			// Old rows for this order and product are removed before recalculating. Without this,
			// teamProductCommission would find the stored rows and reuse them instead of the new
			// figures.
			mongoTemplate.getCollection("def_team_member_commission").remove(query);
			//计算提成
			try {
				// Errors are caught for each product, so one failing product does not stop the
				// rest of the order.
				teamOrderProductCommission(order_jo, product_info);
			} catch (Exception e) {
				log.error("calculation team member commission of product:" + product_info + " error:"
						+ e.getLocalizedMessage(), e);
			}
		}

		response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
		return response;
	}

	@Override
	public DataResponse queryTeamMemberCommission(DataRequest request) {
		// Returns every commission row of the given team at once as the "message" array, with no
		// paging. A query error leaves the cursor null and still answers success with no data.
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}
		String team_id = data.getString("team_id");

		if (StringUtils.isNull(team_id)) {
			response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择团队");
			return response;
		}
		BasicDBObject team_commission_query = new BasicDBObject("team_id", team_id);

		DBCursor cursor = null;
		try {
			cursor = mongoTemplate.getCollection("def_team_member_commission").find(team_commission_query);
		} catch (Exception e) {
			log.error("get team commission by team id:" + team_id + " error:" + e.getLocalizedMessage(), e);
		}
		if (cursor == null) {
			response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
			return response;
		}
		Object _id = null;
		DBObject object = null;
		Map<String, Object> map = null;
		JSONArray team_array = new JSONArray();
		while (cursor.hasNext()) {
			object = cursor.next();
			_id = object.get("_id");
			map = object.toMap();
			// The ObjectId is swapped for its hex string under "id", so the JSON output carries a
			// plain text id.
			map.remove("_id");
			map.put("id", _id.toString());
			team_array.add(JSON.parse(JSON.toJSONString(map)));
		}
		JSONObject result_obj = new JSONObject();
		result_obj.put("message", team_array);
		response.setStatus(Status.SUCCESS).setCode("0").setData(result_obj);
		return response;
	}

	private void teamOrderProductCommission(JSONObject order_info, JSONObject order_product) {
		// Builds and stores the commission chain for one order product. The first level is a
		// "personal" row for the buyer, and each higher team product in the from_team_product_id
		// chain adds a "team" row. Each level's amount is product_amount times its scale, and
		// income is that amount minus the amount of the level below. An order ratio is then
		// deducted, the rows are inserted, and the product is marked settled in def_order and
		// def_order_detail.
		if (order_product == null || order_product.isEmpty()) {
			log.error("product_info is null");
			return;
		}
		String user_id = order_info.getString("user_id");
		String team_id = order_product.getString("team_id");
		String team_product_id = order_product.getString("team_product_id");
		double order_product_amount = order_product.getDouble("product_amount");
		order_product_amount = NumberUtil.round(order_product_amount);
		double scale = 0;
		try {
			// getDoubleValue gives 0 when commission_scale is absent, and a value that cannot be
			// parsed is logged and also leaves 0. The scale is kept to four decimals.
			scale = order_product.getDoubleValue("commission_scale");
			scale = NumberUtil.round(scale, 4);
		} catch (Exception e) {
			log.error("get product scale error:" + e.getLocalizedMessage(), e);
		}
		String order_id = order_info.getString("order_id");
		String product_id = order_product.getString("product_id");

		if (StringUtils.isNull(product_id)) {
			log.error("product id can not be null");
			return;
		}

		// The query must match an array element so that the positional "$" in the update targets
		// that product. It matches by team product id when there is one, else by team id plus
		// product id.
		BasicDBObject update_query = new BasicDBObject();
		update_query.put("order_id", order_id);
		if (StringUtils.isNotNull(team_product_id)) {
			update_query.put("productList.team_product_id", team_product_id);
		}else if(StringUtils.isNotNull(team_id)) {
			update_query.put("productList.team_id", team_id);
			update_query.put("productList.product_id", product_id);
		}else{
			return;
		}

		//商品提成金额
		double commission_amount = order_product_amount * scale;
		commission_amount = NumberUtil.round(commission_amount);
		BasicDBObject update_item = new BasicDBObject("productList.$.commission_status", "1");// 标示已结算
		update_item.put("productList.$.commission_amount", commission_amount);
		BasicDBObject update_data = new BasicDBObject("$set", update_item);
		// Without a team product, or with no positive amount, the product is only marked settled
		// with its amount. No commission rows are built.
		if (StringUtils.isNull(team_product_id) || order_product_amount <= 0) {
			try {
				mongoTemplate.getCollection("def_order").update(update_query, update_data);
			} catch (Exception e) {
				log.error("update order product error:" + e.getLocalizedMessage(), e);
			}
			return;
		}

		boolean is_query_scale = false;

		JSONObject temp_tp = null;
		String payment_account_id = null;
		String commission_type = "personal";
		TeamMemberCommission child_team_member_commission = null;
		TeamMemberCommission current_team_member_commission = null;
		List<TeamMemberCommission> team_member_commission_list = new ArrayList<>();
		double sum_commission_amount = 0;
		// A missing ratio reads as 0, which skips the deduction step below. deduction_type
		// defaults to "1" when absent.
		double ratio = order_info.getDoubleValue("ratio");
		ratio = NumberUtil.round(ratio, 4);
		String deduction_type = order_info.getString("deduction_type");
		deduction_type = StringUtils.valueOf(deduction_type, "1");
		List<TeamMemberCommission> ratio_list = new ArrayList<>();
		TeamMemberCommission temp_ratio_obj = null;
		// Records the team product ids already visited, so a chain that loops back on itself stops
		// instead of running forever.
		Map<String, String> current_team_product = new HashMap<>();
		// 沿团队商品链逐级向上计算提成
		while (StringUtils.isNotNull(team_product_id) && StringUtils.isNotNull(team_id)
				&& StringUtils.isNull(payment_account_id) && !current_team_product.containsKey(team_product_id)) {
			current_team_product.put(team_product_id, "");
			try {
				temp_tp = getTeamProduct(team_product_id);
			} catch (Exception e) {
				log.error(
						"get team product by id:" + team_product_id + " error:" + e.getLocalizedMessage(), e);
				break;
			}
			if (temp_tp == null || temp_tp.isEmpty()) {
				log.error("not find team product by id:" + team_product_id);
				break;
			}
			// payment_account_id is read before this level is built, so the level carrying it
			// still gets a row and the loop ends right after it.
			payment_account_id = temp_tp.getString("payment_account_id");
			// The first pass uses the product's own scale. Later passes ask userRedisUtils with
			// the user and the commission type placed in temp_tp, then read user_id back, so
			// getScale can change the recipient. A failure gives this level a scale of 0.
			if (is_query_scale) {
				try {
					temp_tp.put("user_id", user_id);
					temp_tp.put("commission_type", commission_type);
					scale = userRedisUtils.getScale(temp_tp, team_id);
					user_id = temp_tp.getString("user_id");
				} catch (CommonException e) {
					log.error(" error:" + e.getLocalizedMessage(), e);
					scale = 0;
				} catch (Exception e) {
					log.error(" error:" + e.getLocalizedMessage(), e);
					scale = 0;
				}
			}

			// teamProductCommission reads the scale, user and type from these keys of temp_tp.
			temp_tp.put("scale", scale);
			temp_tp.put("user_id", user_id);
			temp_tp.put("commission_type", commission_type);

			try {
				current_team_member_commission = teamProductCommission(order_info, order_product, temp_tp,
						team_id);
			} catch (CommonException e) {
				log.error("teamProductCommission error:" + e.getLocalizedMessage(), e);
			} catch (Exception e) {
				log.error("teamProductCommission error:" + e.getLocalizedMessage(), e);
			}
			// Every level after the first is a "team" row whose scale is looked up.
			is_query_scale = true;
			commission_type = "team";
			// Moves one step up the chain: the team of this team product becomes the next level's
			// team, and from_team_product_id becomes the next id.
			team_id = temp_tp.getString("team_id");
			team_product_id = temp_tp.getString("from_team_product_id");
			if (current_team_member_commission == null) {
				team_member_commission_list.add(JSONObject.parseObject(child_team_member_commission.toString(),
						TeamMemberCommission.class));
				child_team_member_commission = null;
				continue;
			}
			// This is the first level that built a row. Its income is its amount minus its child
			// amount, and it waits as the child for the next level.
			if (child_team_member_commission == null) {
				current_team_member_commission.setIncome_amount(NumberUtil
						.round((current_team_member_commission.getAmount() - current_team_member_commission
								.getChild_amount())));
				child_team_member_commission = current_team_member_commission;
				continue;
			}
			// Links the lower row to this one. For example, a personal amount of 30 under a team
			// amount of 40 sets the team's child_amount to 30 and its income to 10.
			child_team_member_commission.setParent_amount(current_team_member_commission.getAmount());
			current_team_member_commission.setChild_amount(child_team_member_commission.getAmount());
			current_team_member_commission.setIncome_amount(NumberUtil
					.round((current_team_member_commission.getAmount() - current_team_member_commission
							.getChild_amount())));
			// child_team_id is filled only when the two rows belong to different teams.
			if (!current_team_member_commission.getTeam_id().equals(child_team_member_commission.getTeam_id())) {
				current_team_member_commission.setChild_team_id(child_team_member_commission.getTeam_id());
			}
			// The lower row points to this row's _id as its parent.
			child_team_member_commission.setTeam_member_commission_id(current_team_member_commission.get_id()
					.toString());
			// A JSON round-trip copy of the finished lower row is stored. The same copy goes into
			// both lists, so changes made during the ratio step show in both.
			temp_ratio_obj =JSONObject.parseObject(child_team_member_commission.toString(),
					TeamMemberCommission.class);
			team_member_commission_list.add(temp_ratio_obj);
			// Only rows with positive income share in the ratio deduction, and
			// sum_commission_amount totals their incomes.
			if (child_team_member_commission.getIncome_amount() > 0) {
				ratio_list.add(temp_ratio_obj);
				sum_commission_amount = NumberUtil.round((sum_commission_amount +
						child_team_member_commission.getIncome_amount()));
			}
			child_team_member_commission = current_team_member_commission;
		}
		// The topmost row has no parent. It is finished here and added to the list itself, not as
		// a copy.
		if (child_team_member_commission != null) {
			child_team_member_commission.setIncome_amount(NumberUtil.round((child_team_member_commission
					.getAmount() - child_team_member_commission.getChild_amount())));
			team_member_commission_list.add(child_team_member_commission);
			if (child_team_member_commission.getIncome_amount() > 0) {
				ratio_list.add(child_team_member_commission);
				sum_commission_amount = NumberUtil.round((sum_commission_amount +
						child_team_member_commission.getIncome_amount()));
			}
		}

		// The ratio amount is product_amount times ratio. Type "1" takes it all from the first
		// share-taking row, but only if that row is personal. Other types spread it over the
		// share-taking rows in proportion to their income.
		if (ratio > 0 && ratio_list.size() > 0) {
			double ratio_amount = 0;
			double sum_ratio_amount = 0;
			double current_ratio_amount = 0;
			int sum_ratio_commission_count = 0;
			TeamMemberCommission tmc = null;
			int commission_count = team_member_commission_list.size();
			ratio_amount = NumberUtil.round((order_product_amount * ratio));
			TeamMemberCommission parent_tmc = null;
			// For example, product 200 with ratio 0.05 gives 10. A personal amount of 30 drops to
			// 20, and the next row with amount 40 gets child_amount 20 and income 20. Amounts
			// never go below 0.
			if ("1".equals(deduction_type)) {
				tmc = ratio_list.get(0);
				if ("personal".equals(tmc.getType())) {
					tmc.setRatio_amount(ratio_amount);
					ratio_amount = NumberUtil.round((tmc.getAmount() - ratio_amount));
					if (ratio_amount < 0) {
						ratio_amount = 0;
					}
					tmc.setAmount(ratio_amount);
					tmc.setIncome_amount(NumberUtil.round(tmc.getAmount() - tmc.getChild_amount()));
					if (commission_count > 1) {
						parent_tmc = team_member_commission_list.get(1);
						parent_tmc.setChild_amount(tmc.getAmount());
						parent_tmc.setIncome_amount(NumberUtil.round(parent_tmc.getAmount()
								- parent_tmc.getChild_amount()));
					}
				}
			} else {
				int i;
				// Walks from the top row down. For example, incomes of 10 (team) and 30 (personal)
				// sum to 40 with a ratio amount of 8. The team takes 10·8/40 = 2 and the personal
				// row takes the remaining 6, so the shares add up to exactly 8.
				for (i = commission_count - 1; i >= 0 && ratio_list.size() > 0; i--) {
					tmc = team_member_commission_list.get(i);
					if (tmc.getIncome_amount() > 0) {
						++sum_ratio_commission_count;
						// The same objects sit in both lists, so removing tmc leaves ratio_list
						// with only the rows still owed a share.
						ratio_list.remove(tmc);
						// The last share-taking row gets the remainder rather than its own
						// proportion, so rounding cannot make the shares miss the ratio amount.
						if (ratio_list.size() == 0) {
							current_ratio_amount = NumberUtil.round((ratio_amount - sum_ratio_amount));
						} else {
							// This guards against division by zero when the summed incomes round
							// to 0.
							if (sum_commission_amount == 0) {
								current_ratio_amount = 0;
							} else {
								current_ratio_amount = NumberUtil.round((tmc.getIncome_amount() * ratio_amount / sum_commission_amount));
							}
							sum_ratio_amount = NumberUtil.round((sum_ratio_amount + current_ratio_amount));
						}
						tmc.setRatio_amount(current_ratio_amount);
						current_ratio_amount = NumberUtil.round((tmc.getAmount() - current_ratio_amount));
						if (current_ratio_amount < 0) {
							current_ratio_amount = 0;
						}
						tmc.setAmount(current_ratio_amount);
						tmc.setIncome_amount(NumberUtil.round(tmc.getAmount() - tmc.getChild_amount()));
					}
					// After each step the row just processed is relinked to the row above, and
					// that row's income is recomputed from the new child amount.
					if (parent_tmc != null) {
						tmc.setParent_amount(parent_tmc.getAmount());
						parent_tmc.setChild_amount(tmc.getAmount());
						parent_tmc.setIncome_amount(NumberUtil.round(parent_tmc.getAmount()
								- parent_tmc.getChild_amount()));
					}
					parent_tmc = tmc;
				}
				// When the loop ends because every share was given out, i already points at the
				// next lower row. That row gets the adjusted amount of the row above as its
				// parent_amount.
				if(i >= 0){
					tmc = team_member_commission_list.get(i);
					if (parent_tmc != null) {
						tmc.setParent_amount(parent_tmc.getAmount());
					}
				}
			}
		}
		try {
			// The rows are inserted first, and then the product is marked settled. A failure
			// anywhere is only logged.
			mongoTemplate.insertAll(team_member_commission_list);
			mongoTemplate.getCollection("def_order").update(update_query, update_data);
			// In def_order_detail, productList is a single embedded object, so a plain dotted path
			// is used here instead of the positional "$".
			BasicDBObject update_item_detail = new BasicDBObject("productList.commission_status", "1");// 标示已结算
			update_item_detail.put("productList.commission_amount", commission_amount);
			BasicDBObject update_data_detail = new BasicDBObject("$set", update_item_detail);
			mongoTemplate.getCollection("def_order_detail").update(update_query, update_data_detail);
		} catch (Exception e) {
			log.error("update order product error:" + e.getLocalizedMessage(), e);
		}
	}

	private TeamMemberCommission teamProductCommission(JSONObject orderInfo, JSONObject orderProduct,
													   JSONObject teamProduct, String team_id) {
		// Builds the row for one level. amount = product_amount × scale, standard_amount =
		// product_price × product_num, and sales_amount = product_amount. For example, price 50 ×
		// 3 gives 150, and 120 sold at scale 0.1 gives 12. If a row already exists for the same
		// team, order, product and type, that stored row is returned instead and the new one is
		// discarded.
		String order_id = orderInfo.getString("order_id");
		String order_no = orderInfo.getString("order_no");
		String order_datetime = orderInfo.getString("created_date");
		double scale = teamProduct.getDoubleValue("scale");
		scale = NumberUtil.round(scale, 4);

		String user_id = teamProduct.getString("user_id");
		String product_team_id = teamProduct.getString("team_id");
		String product_id = teamProduct.getString("product_id");
		String commission_type = teamProduct.getString("commission_type");
		double order_product_amount = orderProduct.getDouble("product_amount");
		order_product_amount = NumberUtil.round(order_product_amount);
		double scale_amount = order_product_amount * scale;
		scale_amount = NumberUtil.round(scale_amount);
		TeamMemberCommission team_member_commission = new TeamMemberCommission();
		String current_time = TimeUtils.getTime(System.currentTimeMillis());
		JSONObject vip_info = orderInfo.getJSONObject("order_vip");
		// The vip id is copied onto the order product as well as onto the row.
		if(vip_info!=null){
			orderProduct.put("vip_id",vip_info.getString("vip_id"));
			team_member_commission.setVip_id(vip_info.getString("vip_id"));
		}
		double standard_amount = orderProduct.getDouble("product_price");
		standard_amount = NumberUtil.round(standard_amount);
		int product_count = orderProduct.getIntValue("product_num");
		standard_amount = standard_amount*product_count;
		standard_amount = NumberUtil.round(standard_amount);
		team_member_commission.set_id(new ObjectId());
		team_member_commission.setCreator_id(user_id);
		team_member_commission.setCreated_date(current_time);
		team_member_commission.setModifier_id(user_id);
		team_member_commission.setModified_date(current_time);
		team_member_commission.setOrder_no(order_no);
		team_member_commission.setOrder_datetime(order_datetime);
		team_member_commission.setFrom_team_id(product_team_id);
		// team_id is the caller's team, the lower team for a team row, while from_team_id is the
		// team owning this level's team product. exportTeamCommission relies on that pairing.
		team_member_commission.setTeam_id(team_id);
		team_member_commission.setOrder_id(order_id);
		team_member_commission.setProduct_id(product_id);
		team_member_commission.setUser_id(user_id);
		team_member_commission.setPay_date(orderInfo.getString("pay_date"));
		team_member_commission.setOrder_amount(orderInfo.getDoubleValue("order_amount_pay"));
		team_member_commission.setAmount(scale_amount);
		team_member_commission.setStandard_amount(standard_amount);
		team_member_commission.setSales_amount(order_product_amount);
		team_member_commission.setScale(scale);
		team_member_commission.setStatus("1");
		team_member_commission.setProduct_count(product_count);
		team_member_commission.setType(commission_type);
		team_member_commission.setProduct_info(orderProduct);
		orderProduct.put("commission_scale", scale);
		BasicDBObject db_query = new BasicDBObject("team_id", team_id);
		db_query.put("order_id", order_id);
		db_query.put("product_id", product_id);
		db_query.put("type", commission_type);
		TeamMemberCommission temp_tmc = null;
		DBObject db_object = null;
		try {
			db_object = mongoTemplate.getCollection("def_team_member_commission").findOne(db_query);
		} catch (Exception e) {
			log.error("get team member commission by:" + db_query + " error:" + e.getLocalizedMessage(), e);
		}
		if (db_object != null) {
			try {
				temp_tmc = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()), TeamMemberCommission.class);
			} catch (Exception e) {
				log.error("string past to jsonobject error:" + e.getLocalizedMessage(), e);
			}
		}
		if(temp_tmc == null){
			return team_member_commission;
		}
		// The _id is restored from the raw document, so the returned row keeps its stored id.
		temp_tmc.set_id(db_object.get("_id"));

		return temp_tmc;
	}

	private JSONObject getTeamProduct(String team_product_id) {
		// Throws CommonException for an id that is not an ObjectId or for a team product that is
		// not found. A database error is logged and handled as not found. A conversion failure
		// returns null.
		JSONObject team_product_info = null;
		BasicDBObject db_query = new BasicDBObject();
		DBObject db_object = null;
		try {
			db_query.put("_id", new ObjectId(team_product_id));
		} catch (Exception e) {
			log.error("team product id:" + team_product_id + " not e ObjectId error:" + e.getLocalizedMessage(), e);
			throw new CommonException("-1", "团队商品主键有误");
		}
		try {
			db_object = mongoTemplate.getCollection("def_team_product").findOne(db_query);
		} catch (Exception e) {
			log.error("get team product by:" + db_query + " error:" + e.getLocalizedMessage(), e);
		}
		if (db_object == null) {
			log.error("not find team product by:" + db_query);
			throw new CommonException("-1", "未获取到团队商品数据");
		}
		try {
			team_product_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
		} catch (Exception e) {
			log.error("team product string to jsonobject error:" + e.getLocalizedMessage(), e);
		}
		return team_product_info;
	}

	@Override
	public DataResponse exportGraduallyCommission(DataRequest request) {
		// Writes one CSV line per personal commission row, optionally limited to product_id_array.
		// Each line holds the personal fields and then four team, scale and amount triples, read
		// by climbing team_child links from the row's from_team_id. The file goes to a random name
		// in the working folder, and the response carries no path.
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}
		JSONArray product_id_array = data.getJSONArray("product_id_array");
		BasicDBObject team_child_query = new BasicDBObject();
		BasicDBObject show_key = new BasicDBObject();
		show_key.put("from_team_id", "1");
		show_key.put("to_team_id", "1");
		DBCursor db_cursor = null;
		try {
			db_cursor = mongoTemplate.getCollection("def_team_child").find(team_child_query, show_key);
		} catch (Exception e) {
			log.error("get team child error:" + e.getLocalizedMessage(), e);
		}
		// Maps each child team (from_team_id) to its parent (to_team_id). If a child appears more
		// than once, the last link read wins.
		JSONObject team_child_map = new JSONObject();
		DBObject db_object = null;
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			team_child_map.put(StringUtils.valueOf(db_object.get("from_team_id")),
					StringUtils.valueOf(db_object.get("to_team_id")));
		}
		BasicDBObject team_commission_query = new BasicDBObject();
		team_commission_query.put("type", "team");
		if (product_id_array != null && !product_id_array.isEmpty()) {
			team_commission_query.put("product_id", new BasicDBObject("$in", product_id_array));
		}
		show_key.clear();
		show_key.put("order_id", "1");
		show_key.put("product_id", "1");
		show_key.put("from_team_id", "1");
		show_key.put("team_id", "1");
		show_key.put("amount", "1");
		show_key.put("scale", "1");
		try {
			db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(team_commission_query,
					show_key);
		} catch (Exception e) {
			log.error(
					"get team commission by:" + team_commission_query + " error:" + e.getLocalizedMessage(), e);
			response.setStatus(Status.FAILED).setCode("-1").setMsg("查询团队提成失败");
		}
		StringBuffer temp_key = new StringBuffer();
		JSONObject temp_team_commission = null;
		JSONObject team_commission_map = new JSONObject();
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			try {
				temp_team_commission = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
			} catch (Exception e) {
				log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
				continue;
			}
			if (temp_team_commission == null || temp_team_commission.isEmpty()) {
				log.error("dbobject to jsonobject data is null");
				continue;
			}
			// The key is order_product_team, for example "o1_p1_t1". setTeamCommission builds the
			// same shape to find a team row.
			temp_key.setLength(0);
			temp_key.append(temp_team_commission.getString("order_id")).append("_");
			temp_key.append(temp_team_commission.getString("product_id")).append("_");
			temp_key.append(temp_team_commission.getString("team_id"));
			team_commission_map.put(temp_key.toString(), temp_team_commission);
		}
		BasicDBObject personal_commission_query = new BasicDBObject();
		personal_commission_query.put("type", "personal");
		if (product_id_array != null && !product_id_array.isEmpty()) {
			personal_commission_query.put("product_id", new BasicDBObject("$in", product_id_array));
		}
		show_key.clear();
		show_key.put("order_id", "1");
		show_key.put("product_id", "1");
		show_key.put("from_team_id", "1");
		show_key.put("team_id", "1");
		show_key.put("amount", "1");
		show_key.put("scale", "1");
		show_key.put("user_id", "1");
		try {
			db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(personal_commission_query,
					show_key);
		} catch (Exception e) {
			log.error("get personal commission by:" + personal_commission_query + " error:"
					+ e.getLocalizedMessage(), e);
			response.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到提成比例");
			return response;
		}
		// The header has six personal columns and four heading triples, matching the four levels
		// that setTeamCommission always writes.
		StringBuffer export_data = new StringBuffer();
		export_data.append("\"").append("team_id").append("\"");
		export_data.append(",\"").append("order_id").append("\"");
		export_data.append(",\"").append("product_id").append("\"");
		export_data.append(",\"").append("user_id").append("\"");
		export_data.append(",\"").append("amount").append("\"");
		export_data.append(",\"").append("scale").append("\"");
		export_data.append(",\"").append("团队名称").append("\"");
		export_data.append(",\"").append("提成比例").append("\"");
		export_data.append(",\"").append("提成金额").append("\"");
		export_data.append(",\"").append("团队名称").append("\"");
		export_data.append(",\"").append("提成比例").append("\"");
		export_data.append(",\"").append("提成金额").append("\"");
		export_data.append(",\"").append("团队名称").append("\"");
		export_data.append(",\"").append("提成比例").append("\"");
		export_data.append(",\"").append("提成金额").append("\"");
		export_data.append(",\"").append("团队名称").append("\"");
		export_data.append(",\"").append("提成比例").append("\"");
		export_data.append(",\"").append("提成金额").append("\"");
		export_data.append("\n");
		JSONObject personal_commission = null;
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			try {
				personal_commission = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
			} catch (Exception e) {
				log.error("dbobject tojsonobject error:" + e.getLocalizedMessage(), e);
				continue;
			}
			if (personal_commission == null || personal_commission.isEmpty()) {
				log.error("dbobject to josnobject data is null");
				continue;
			}
			export_data.append("\"").append(personal_commission.getString("team_id")).append("\"");
			export_data.append(",\"").append(personal_commission.getString("order_id")).append("\"");
			export_data.append(",\"").append(personal_commission.getString("product_id")).append("\"");
			export_data.append(",\"").append(personal_commission.getString("user_id")).append("\"");
			export_data.append(",\"").append(personal_commission.getString("amount")).append("\"");
			export_data.append(",\"").append(personal_commission.getString("scale")).append("\"");
			setTeamCommission(team_child_map, team_commission_map, personal_commission, export_data);
		}
		writeExportFile(export_data);

		response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
		return response;
	}

	@Override
	public DataResponse initTeamCommission(DataRequest request) {
		// Back-fills product_count, standard_amount (price × count) and sales_amount from the
		// stored product_info of rows that lack product_count. It returns the number of documents
		// the server matched. The request data must be non-empty even though none of its values
		// are read.
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}
		BasicDBList commission_query_list = new BasicDBList();
		// $in with null also matches documents where the field is missing, and "" catches blank
		// values.
		BasicDBObject null_query = new BasicDBObject("$in", new Object[] { null, "" });
		commission_query_list.add(new BasicDBObject("product_count", null_query));
		BasicDBObject not_exists_query = new BasicDBObject("$exists", false);
		commission_query_list.add(new BasicDBObject("product_count", not_exists_query));
		BasicDBObject commission_query = new BasicDBObject("$or", commission_query_list);
		BasicDBObject show_key = new BasicDBObject("product_info", "1");
		DBCursor db_cursor = null;
		try {
			db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(commission_query, show_key);
		} catch (Exception e) {
			log.error("get commission by:" + commission_query + " error:" + e.getLocalizedMessage(), e);
		}
		if (db_cursor == null) {
			log.error("not find commission by:" + commission_query);
			return response.setStatus(Status.FAILED).setCode("-1");
		}
		DBObject db_object = null;
		Object _id = null;
		String product_str = null;
		JSONObject product_info = null;
		int product_count = 0;
		double standard_amount = 0;
		double sales_amount = 0;
		List<DBObject> update_list = new ArrayList<>();
		BasicDBObject temp_update_data = null;
		BasicDBObject temp_update_item = null;
		BasicDBObject temp_update_query = null;
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			_id = db_object.get("_id");
			product_str = StringUtils.valueOf(db_object.get("product_info"));
			// Rows with no product_info text, or text that does not parse to a non-empty object,
			// are skipped.
			if (StringUtils.isNull(product_str)) {
				log.error("id:" + _id.toString() + " product_info is null");
				continue;
			}
			try {
				product_info = JSONObject.parseObject(product_str);
			} catch (Exception e) {
				log.error("string to jsonobject error:" + e.getLocalizedMessage(), e);
			}
			if (product_info == null || product_info.isEmpty()) {
				log.error("string to jsonobject result data is null");
				continue;
			}
			product_count = product_info.getIntValue("product_num");
			standard_amount = NumberUtil.round(product_info.getDoubleValue("product_price"));
			standard_amount = NumberUtil.round(standard_amount * product_count);
			sales_amount = NumberUtil.round(product_info.getDoubleValue("product_amount"));
			// 修改
			temp_update_query = new BasicDBObject("_id", _id);
			temp_update_item = new BasicDBObject("product_count", product_count);
			temp_update_item.put("standard_amount", standard_amount);
			temp_update_item.put("sales_amount", sales_amount);
			temp_update_data = new BasicDBObject();
			// Each entry is a statement of the raw MongoDB update command: q selects the row by
			// _id, and u sets the fields, for one document with no upsert.
			temp_update_data.put("q", temp_update_query);
			temp_update_data.put("u", new BasicDBObject("$set", temp_update_item));
			temp_update_data.put("upsert", false);
			temp_update_data.put("multi", false);
			update_list.add(temp_update_data);
		}
		int count = 0;
		int list_count = update_list.size();
		// The list is sent in chunks of 1000. For example, 2500 statements give three commands
		// covering 0–1000, 1000–2000 and 2000–2500.
		int for_count = list_count / 1000;
		if (list_count % 1000 > 0) {
			++for_count;
		}
		if (list_count > 0) {
			int last_no = 0;
			List<DBObject> temp_update_list = null;
			for (int i = 0; i < for_count; i++) {
				last_no = (i + 1) * 1000;
				if (last_no > list_count) {
					last_no = list_count;
				}
				temp_update_list = update_list.subList((i * 1000), last_no);
				DBObject command = new BasicDBObject();
				command.put("update", "def_team_member_commission");
				command.put("updates", temp_update_list);
				// ordered=false lets the server go on past a failed statement within a chunk.
				command.put("ordered", false);
				CommandResult commandResult = mongoTemplate.getDb().command(command);
				// n is the server's matched count for the chunk, and the chunk counts are summed
				// into the result.
				if (commandResult.get("n") != null) {
					count += commandResult.getInt("n");
				}
			}
		}
		JSONObject result_data = new JSONObject();
		result_data.put("count", count);
		return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
	}

	private void setTeamCommission(JSONObject team_child_map, JSONObject team_commission_map,
							  JSONObject personal_commission,
							  StringBuffer data) {
		// Appends exactly four triples and ends the line. It starts at the personal row's
		// from_team_id and moves to the parent team through team_child_map at each step. A step
		// with no team, or with no team row under order_product_team, writes three empty cells, so
		// every line keeps the same column count.
		int i = 0;
		int length = 4;
		String parent_team_id = null;
		String team_id = personal_commission.getString("from_team_id");
		JSONObject team_commission = null;
		StringBuffer temp_key = new StringBuffer();
		parent_team_id = team_id;
		for (; i < length; i++) {
			temp_key.setLength(0);
			if (StringUtils.isNull(parent_team_id)) {
				data.append(",\"\",\"\",\"\"");
				parent_team_id = team_child_map.getString(parent_team_id);
				continue;
			}
			temp_key.append(personal_commission.getString("order_id")).append("_");
			temp_key.append(personal_commission.getString("product_id")).append("_");
			temp_key.append(parent_team_id);
			team_commission = team_commission_map.getJSONObject(temp_key.toString());
			if (team_commission == null || team_commission.isEmpty()) {
				data.append(",\"\",\"\",\"\"");
				parent_team_id = team_child_map.getString(parent_team_id);
				continue;
			}
			data.append(",\"").append(parent_team_id).append("\"");
			data.append(",\"").append(team_commission.getString("scale")).append("\"");
			data.append(",\"").append(team_commission.getString("amount")).append("\"");
			parent_team_id = team_child_map.getString(parent_team_id);
		}
		data.append("\n");
	}

	/**
	 * 导出团队逐级比例声明
	 * 
	 */
	@Override
	public DataResponse exportTeamCommission(DataRequest request) {
		// Sums team commission amounts by from_team_id_team_id, which pairs the upper team with
		// the lower one. Then, for each requested parent team, it writes one line per child team
		// found in def_team_child with the summed amount for parent_child, or 0. Parents with no
		// children add no lines.
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}

		JSONArray parent_team_id_array = data.getJSONArray("parent_team_ids");
		if (parent_team_id_array == null || parent_team_id_array.isEmpty()) {
			log.error("child_team_id mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择父团队");
			return response;
		}
		BasicDBObject team_commission_query = new BasicDBObject();
		team_commission_query.put("type", "team");
		BasicDBObject show_key = new BasicDBObject();
		show_key.put("from_team_id", "1");
		show_key.put("team_id", "1");
		show_key.put("amount", "1");
		DBCursor db_cursor = null;
		try {
			db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(team_commission_query,
					show_key);
		} catch (Exception e) {
			log.error(
					"get team commission by:" + team_commission_query + " error:" + e.getLocalizedMessage(), e);
			response.setStatus(Status.FAILED).setCode("-1").setMsg("查询团队提成失败");
		}
		StringBuffer temp_key = new StringBuffer();
		JSONObject temp_team_commission = null;
		JSONObject team_commission_map = new JSONObject();
		double amount = 0;
		double sum_amount = 0;
		DBObject db_object = null;
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			try {
				temp_team_commission = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
			} catch (Exception e) {
				log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
				continue;
			}
			if (temp_team_commission == null || temp_team_commission.isEmpty()) {
				log.error("dbobject to jsonobject data is null");
				continue;
			}
			temp_key.setLength(0);
			temp_key.append(temp_team_commission.getString("from_team_id")).append("_");
			temp_key.append(temp_team_commission.getString("team_id"));
			amount = NumberUtil.round(temp_team_commission.getDoubleValue("amount"));
			// Repeated pairs are summed. For example, two rows of 12.5 and 7.5 under "A_B" give
			// 20.
			if (team_commission_map.containsKey(temp_key.toString())) {
				sum_amount = NumberUtil.round(team_commission_map.getDoubleValue(temp_key.toString()));
				sum_amount = sum_amount + amount;
				team_commission_map.put(temp_key.toString(), NumberUtil.round(sum_amount));
				continue;
			}
			team_commission_map.put(temp_key.toString(), amount);
		}
		BasicDBObject team_child_query = new BasicDBObject();
		show_key.clear();
		show_key.put("from_team_id", "1");
		String parent_team_id = null;
		String team_child_id = null;
		StringBuffer export_data = new StringBuffer();
		JSONArray team_child_id_array = new JSONArray();
		int parent_team_count = parent_team_id_array.size();
		export_data.append("\"").append("一级了团队名称").append("\"");
		export_data.append(",\"").append("一级子团队提成金额").append("\"");
		export_data.append(",\"").append("二级了团队名称").append("\"");
		export_data.append(",\"").append("二级子团队提成金额").append("\"");
		export_data.append(",\"").append("三级了团队名称").append("\"");
		export_data.append(",\"").append("三级子团队提成金额").append("\"");
		export_data.append("\n");
		// Blank parent ids are skipped. A failing child query skips only that parent.
		for (int i = 0; i < parent_team_count; i++) {
			parent_team_id = parent_team_id_array.getString(i);
			if (StringUtils.isNull(parent_team_id)) {
				log.error(parent_team_id_array + " index:" + i + "data is null");
				continue;
			}
			team_child_query.clear();
			team_child_query.put("to_team_id", parent_team_id);
			try {
				db_cursor = mongoTemplate.getCollection("def_team_child").find(team_child_query, show_key);
			} catch (Exception e) {
				log.error(
						"get team child by:" + team_child_query + " error:" + e.getLocalizedMessage(), e);
				continue;
			}
			team_child_id_array.clear();
			while (db_cursor.hasNext()) {
				db_object = db_cursor.next();
				team_child_id = StringUtils.valueOf(db_object.get("from_team_id"));
				if (StringUtils.isNotNull(team_child_id)) {
					team_child_id_array.add(team_child_id);
				}
			}
			if (team_child_id_array.size() <= 0) {
				continue;
			}
			try {
				exportSingleParentTeamCommission(parent_team_id, team_child_id_array, team_commission_map,
						export_data, null);
			} catch (Exception e) {
				log.error("exportSingleParentTeamCommission error:" + e.getLocalizedMessage(), e);
			}
		}
		writeExportFile(export_data);
		response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
		return response;
	}

	/** Writes the export's CSV to a new file of a random name in the working folder. */
	private void writeExportFile(StringBuffer export_data) {
		// The 32-character random name is neither returned nor logged. The text is written as
		// UTF-8 with no byte-order mark.
		String file_name = System.getProperty("user.dir") + File.separator
				+ RandomStringUtils.randomAlphanumeric(32) + ".csv";
		try (FileOutputStream fos = new FileOutputStream(file_name);) {
			fos.write(export_data.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
	}

	private void exportSingleParentTeamCommission(String parent_team_id, JSONArray team_child_array,
			JSONObject team_commission, StringBuffer export_data, StringBuffer prefix) {
		// Throws CommonException for a blank parent, an empty child array or an empty amount map.
		// exportTeamCommission catches it and goes on with the next parent.
		if (StringUtils.isNull(parent_team_id)) {
			log.error("parent team id can not be null");
			throw new CommonException("父团队主键不能为空");
		}
		if (team_child_array == null || team_child_array.isEmpty()) {
			log.error("child team array can not be null");
			throw new CommonException("子团队不能为空");
		}
		if (team_commission == null || team_commission.isEmpty()) {
			log.error("team commission can not be null");
			throw new CommonException("团队提成不能为空");
		}
		if (prefix == null) {
			prefix = new StringBuffer();
		}
		int i = 0;
		double amount = 0;
		StringBuffer temp_prefix = null;
		String team_child_id = null;
		StringBuffer key = new StringBuffer();
		int team_child_count = team_child_array.size();
		for (; i < team_child_count; i++) {
			team_child_id = team_child_array.getString(i);
			if (StringUtils.isNull(team_child_id)) {
				log.error(team_child_array + " index:" + i + " data is null");
				continue;
			}
			key.setLength(0);
			key.append(parent_team_id).append("_").append(team_child_id);
			// Each child's cell is the prefix plus the child id, joined by commas inside one
			// quoted cell. An empty prefix gives "c1", and a prefix of "a" gives "a,c1".
			temp_prefix = new StringBuffer(prefix.toString());
			if (temp_prefix.length() > 0) {
				temp_prefix.append(",");
			}
			temp_prefix.append(team_child_id);
			// A child with no summed amount under parent_child is written with 0.
			if (team_commission.containsKey(key.toString())) {
				amount = team_commission.getDoubleValue(key.toString());
				amount = NumberUtil.round(amount);
			} else {
				amount = 0;
			}
			export_data.append("\"").append(temp_prefix).append("\"");
			export_data.append(",\"").append(amount).append("\"");
			export_data.append("\n");
		}

	}

	@Override
	public DataResponse dispose(DataRequest request) {
		// Joins two CSV files from the working folder. Order records are keyed by columns 25
		// (order id) and 27 (product id). Each commission line is keyed by columns 5 and 6 and has
		// the matching order record appended, and the result is written to a random .csv file. Any
		// read error answers -1. A missing order match appends the text "null", since a null
		// String is appended that way.
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}
		String order_path = data.getString("order_path");
		if (StringUtils.isNull(order_path)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据相对地址不能为空");
		}
		String commission_path = data.getString("commission_path");
		if (StringUtils.isNull(commission_path)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("提成数据相对地址不能为空");
		}
		BufferedReader order_file_reader = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(resolveInWorkingDir(order_path)));
			order_file_reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); // 转换解码
		} catch (Exception e) {
			log.error("read order file from:" + order_path + " error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据相对地址不能为空");
		}
		if (order_file_reader == null) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据地址错误");
		}
		BufferedReader br = null;
		String line_content = null;
		String[] line_content_array = null;
		String order_title = null;
		String order_id = null;
		String product_id = null;
		JSONObject order_data_map = new JSONObject();
		String previous_line = null;
		try {
			br = new BufferedReader(order_file_reader);
			order_title = br.readLine();
			while ((line_content = br.readLine()) != null) {
				// 引号内换行的记录与下一行拼接
				if (!line_content.startsWith("\"")) {
					line_content = previous_line + line_content;
				}
				if (!line_content.endsWith("\"")) {
					previous_line = line_content;
					continue;
				}
				previous_line = null;
				// Splitting on "," between quotes leaves a stray quote only on the first and last
				// fields. A record with fewer than 28 fields throws, and that ends the whole read
				// with a failure.
				line_content_array = line_content.split("\",\"");
				//订单编号
				order_id = line_content_array[25];
				order_id = StringUtils.isNull(order_id) ? null : order_id.trim();
				if (StringUtils.isNull(order_id)) {
					log.error(line_content + " order_id(index 25) data is null");
					continue;
				}
				product_id = line_content_array[27];
				product_id = StringUtils.isNull(product_id) ? null : product_id.trim();
				if (StringUtils.isNull(product_id)) {
					log.error(line_content + " product_id(index 27) data is null");
					continue;
				}
				// If the same order and product appear twice, the later record replaces the
				// earlier one.
				order_data_map.put(order_id + "_" + product_id, line_content);
			}
		} catch (Exception e) {
			log.error("read order file from:" + order_path + " error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据地址错误");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					log.error("close bufferedreader error:" + e.getLocalizedMessage(), e);
				}
			}
		}
		if (order_data_map == null || order_data_map.isEmpty()) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据为空");
		}
		String commission_title = null;
		BufferedReader commission_file_reader = null;
		try {
			in = new DataInputStream(new FileInputStream(resolveInWorkingDir(commission_path)));
			commission_file_reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); // 转换解码
		} catch (Exception e) {
			log.error("read commission file from:" + order_path + " error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("提成数据相对地址不能为空");
		}
		if (commission_file_reader == null) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("提成数据地址错误");
		}
		previous_line = null;
		br = new BufferedReader(commission_file_reader);
		StringBuffer export_data = new StringBuffer();
		try {
			commission_title = br.readLine();
			// The output header is the commission header followed by the order header.
			export_data.append(commission_title).append(",").append(order_title);
			export_data.append("\n");
			while ((line_content = br.readLine()) != null) {
				// Commission lines are split on every comma, so they are expected to hold no
				// commas inside values.
				line_content_array = line_content.split(",");
				// 外部订单编号
				order_id = line_content_array[5];
				order_id = StringUtils.isNull(order_id) ? null : order_id.trim();
				if (StringUtils.isNull(order_id)) {
					log.error(line_content + " order_id(index 25) data is null");
					continue;
				}
				product_id = line_content_array[6];
				product_id = StringUtils.isNull(product_id) ? null : product_id.trim();
				if (StringUtils.isNull(product_id)) {
					log.error(line_content + " product_id(index 27) data is null");
					continue;
				}
				export_data.append(line_content).append(",")
						.append(order_data_map.getString(order_id + "_" + product_id));
				export_data.append("\n");
			}
		} catch (Exception e) {
			log.error("reade commission error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("提成数据地址错误");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					log.error("close bufferedreader error:" + e.getLocalizedMessage(), e);
				}
			}
		}
		FileOutputStream fos = null;
		// The output is written under a random 32-character name in the working folder, and that
		// name is not reported back.
		String file_path = System.getProperty("user.dir") + File.separator
				+ RandomStringUtils.randomAlphanumeric(32) + ".csv";
		try {
			fos = new FileOutputStream(file_path);
			fos.write(export_data.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (Exception e) {
				log.error(" error:" + e.getLocalizedMessage(), e);
			}
		}
		response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
		return response;
	}

	/**
	 * 初始化团队提成数据
	 * 
	 */
	public DataResponse initTeamMemberCommission_old(DataRequest request) {
		// Processes up to 3000 rows at a time that lack is_recive_parent_amount. Team rows are
		// keyed team_id-order_id-product_id, and from each personal row it climbs through its
		// parents, setting parent and child links. Writing is_recive_parent_amount "N" removes the
		// rows from the next query. The pass repeats while the previous batch held personal rows,
		// and the count reports only the last batch.
		DataResponse response = new DataResponse();
		JSONObject result_data = new JSONObject();
		BasicDBObject team_member_commission_query = new BasicDBObject();
		team_member_commission_query.put("is_recive_parent_amount",new BasicDBObject("$exists",false));
		BasicDBObject show_key = new BasicDBObject();
		show_key.put("amount", "1");
		show_key.put("from_team_id", "1");
		show_key.put("order_id", "1");
		show_key.put("product_id", "1");
		show_key.put("team_id", "1");
		show_key.put("type", "1");
		show_key.put("product_info", "1");

		Map map = null;
		Object _id = null;
		String type = null;
		DBObject db_object = null;
		DBCursor db_cursor = null;
		String team_id = null;
		String order_id = null;
		String product_id = null;
		StringBuilder key_sb = new StringBuilder();
		JSONObject team_member_commission = null;
		JSONObject product_info = null;
		JSONObject parent_tmc = null;
		BasicDBObject temp_update_query = null;
		BasicDBObject temp_update_item = null;
		BasicDBObject temp_update_data = null;
		List<DBObject> update_list = new ArrayList<>();
		JSONArray team_member_commission_array = null;
		double standard_amount=0;
		double sales_amount=0;
		Map<String, JSONObject> team_member_commission_map = new HashMap<>();
		int product_count = 0;
		int data_count = 0;
		int count=0;
		int for_count = 0;
		do {
			update_list.clear();
			team_member_commission_array = new JSONArray();
			team_member_commission_map.clear();
			try {
				db_cursor = mongoTemplate.getCollection("def_team_member_commission")
						.find(team_member_commission_query, show_key).limit(3000);
			} catch (Exception e) {
				log.error("get data by:" + team_member_commission_query + " error:" + e.getLocalizedMessage(),
						e);
				return response.setStatus(Status.FAILED).setCode("-1").setMsg("failed");
			}
			// This cursor size is overwritten below by the count of personal rows, which is what
			// ends the outer loop.
			data_count = db_cursor.size();
			while (db_cursor.hasNext()) {
				db_object = db_cursor.next();
				_id = db_object.get("_id");
				map = db_object.toMap();
				map.put("id", _id.toString());
				map.remove("_id");
				try {
					team_member_commission = JSONObject.parseObject(JSON.toJSONString(map));
				} catch (Exception e) {
					log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
					continue;
				}
				if (team_member_commission == null || team_member_commission.isEmpty()) {
					log.entry("data is null");
					continue;
				}
				type = team_member_commission.getString("type");
				if ("personal".equals(type)) {
					team_member_commission_array.add(team_member_commission);
					continue;
				}
				key_sb.setLength(0);
				key_sb.append(team_member_commission.getString("team_id"));
				key_sb.append("-");
				key_sb.append(team_member_commission.getString("order_id"));
				key_sb.append("-");
				key_sb.append(team_member_commission.getString("product_id"));
				team_member_commission_map.put(key_sb.toString(), team_member_commission);
			}
			data_count = team_member_commission_array.size();
			for (int i = 0; i < data_count; i++) {
				team_member_commission = team_member_commission_array.getJSONObject(i);
				key_sb.setLength(0);
				key_sb.append(team_member_commission.getString("team_id"));
				key_sb.append("-");
				key_sb.append(team_member_commission.getString("order_id"));
				key_sb.append("-");
				key_sb.append(team_member_commission.getString("product_id"));
				// Team rows are stored by their own team_id, which is the lower team. The parent
				// of a row is therefore the team row whose team_id equals this row's team, and the
				// next parent is found by the parent's from_team_id.
				do {
					parent_tmc = team_member_commission_map.get(key_sb.toString());
					temp_update_query = new BasicDBObject("_id",
							new ObjectId(team_member_commission.getString("id")));

					product_info = team_member_commission.getJSONObject("product_info");

					product_count = product_info.getIntValue("product_num");
					standard_amount=NumberUtil.round(product_info.getDoubleValue("product_price"));
					standard_amount=NumberUtil.round((standard_amount*product_count));
					sales_amount = NumberUtil.round(product_info.getDoubleValue("product_amount"));

					temp_update_item = new BasicDBObject("parent_amount",
							parent_tmc == null ? 0
									: NumberUtil.round(parent_tmc.getDoubleValue("amount")));
					temp_update_item.put("parent_recive_amount", 0);
					temp_update_item.put("team_member_commission_id",
							parent_tmc == null ? "" : parent_tmc.getString("id"));
					temp_update_item.put("is_recive_parent_amount", "N");
					temp_update_item.put("child_team_id",
							StringUtils.valueOf(team_member_commission.getString("child_team_id")));
					temp_update_item.put("child_amount", NumberUtil.round(
							team_member_commission.getDoubleValue("child_amount")));
					temp_update_item.put("team_member_commission_id",
							StringUtils.valueOf(team_member_commission.getString("id")));
					temp_update_item.put("product_count", product_count);
					temp_update_item.put("standard_amount", standard_amount);
					temp_update_item.put("sales_amount", sales_amount);
					temp_update_data = new BasicDBObject();
					temp_update_data.put("q", temp_update_query);
					temp_update_data.put("u", new BasicDBObject("$set", temp_update_item));
					temp_update_data.put("upsert", false);
					temp_update_data.put("multi", false);
					update_list.add(temp_update_data);
					if (parent_tmc == null) {
						team_member_commission = null;
						break;
					}
					// 去掉已经匹配的数据
					team_member_commission_map.remove(key_sb.toString());
					team_id = team_member_commission.getString("team_id");
					if (parent_tmc.getString("team_id").equals(team_id)) {
						parent_tmc.put("child_team_id", "");
					} else {
						parent_tmc.put("child_team_id", team_id);
					}
					parent_tmc.put("child_amount", NumberUtil.round(team_member_commission.getDoubleValue("amount")));
					team_member_commission = JSONObject.parseObject(parent_tmc.toJSONString());

					key_sb.setLength(0);
					key_sb.append(team_member_commission.getString("from_team_id"));
					key_sb.append("-");
					key_sb.append(team_member_commission.getString("order_id"));
					key_sb.append("-");
					key_sb.append(team_member_commission.getString("product_id"));
				} while (team_member_commission_map.containsKey(key_sb.toString()));
				// The top row reached by the climb gets an update with no parent link.
				if (team_member_commission != null) {
					temp_update_query = new BasicDBObject("_id",
							new ObjectId(team_member_commission.getString("id")));

					product_info = team_member_commission.getJSONObject("product_info");
					product_count = product_info.getIntValue("product_num");
					standard_amount=NumberUtil.round(product_info.getDoubleValue("product_price"));
					standard_amount=NumberUtil.round((standard_amount*product_count));
					sales_amount = NumberUtil.round(product_info.getDoubleValue("product_amount"));

					temp_update_item = new BasicDBObject("parent_amount", 0);
					temp_update_item.put("parent_recive_amount", 0);
					temp_update_item.put("team_member_commission_id", "");
					temp_update_item.put("is_recive_parent_amount", "N");
					temp_update_item.put("child_team_id", team_member_commission.getString("child_team_id"));
					temp_update_item.put("child_amount", NumberUtil.round(team_member_commission.getDoubleValue("child_amount")));
					temp_update_item.put("product_count", product_count);
					temp_update_item.put("standard_amount", standard_amount);
					temp_update_item.put("sales_amount", sales_amount);
					temp_update_data = new BasicDBObject();
					temp_update_data.put("q", temp_update_query);
					temp_update_data.put("u", new BasicDBObject("$set", temp_update_item));
					temp_update_data.put("upsert", false);
					temp_update_data.put("multi", false);
					update_list.add(temp_update_data);
				}
			}
			// 批量修改
			count = 0;
			int list_count = update_list.size();
			for_count = list_count / 1000;
			if (list_count % 1000 > 0) {
				++for_count;
			}
			if (list_count > 0) {
				int last_no = 0;
				List<DBObject> temp_update_list = null;
				for (int i = 0; i < for_count; i++) {
					last_no = (i + 1) * 1000;
					if (last_no > list_count) {
						last_no = list_count;
					}
					temp_update_list = update_list.subList((i * 1000), last_no);
					DBObject command = new BasicDBObject();
					command.put("update", "def_team_member_commission");
					command.put("updates", temp_update_list);
					command.put("ordered", false);
					CommandResult commandResult = mongoTemplate.getDb().command(command);
					if (commandResult.get("n") != null) {
						count += commandResult.getInt("n");
					}
				}
			}
			result_data.put("count", count);
		} while (data_count > 0);

		return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
	}

	@Override
	public DataResponse initTeamMemberCommission(DataRequest request) {
		// Rebuilds the commission chains from def_order_detail, optionally limited by order_id or
		// product_id. It first loads existing rows keyed from_team_id-order_id-product_id-type,
		// then loads the details of their orders. For each detail it climbs the team product
		// chain, reusing or creating a row at every level and linking child to parent. Rows it
		// created are inserted and existing rows are updated in chunks of 1000.
		DataResponse response = new DataResponse();
		JSONObject data=request.getData();
		if(data==null){
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}
		String param_order_id=data.getString("order_id");
		String param_product_id=data.getString("product_id");
		JSONArray order_id_array= new JSONArray();
		BasicDBObject commission_query=new BasicDBObject();
		if(StringUtils.isNotNull(param_order_id)){
			commission_query.put("order_id",param_order_id);
		}
		if(StringUtils.isNotNull(param_product_id)){
			commission_query.put("product_id",param_product_id);
		}
		Map map = null;
		Object _id = null;
		String order_id = null;
		String type = null;
		int page_size=1000;
		int page_now=0;
		int record_now=0;
		int record_count=0;
		DBCursor db_cursor = null;
		DBObject db_object = null;
		StringBuilder key_sb = new StringBuilder();
		JSONObject team_member_commission = null;
		Map<String, TeamMemberCommission> team_member_commission_map = new HashMap<>();
		do {
			try {
				db_cursor = mongoTemplate.getCollection("def_team_member_commission")
						.find(commission_query).skip(record_now).limit(page_size);
				// The total is counted on the first page only. Pages continue while the skip value
				// is at or below it. For example, 2500 rows give pages at 0, 1000 and 2000, and
				// exactly 2000 rows add an empty page at 2000.
				if(record_count<=0){
					record_count=db_cursor.count();
				}
			} catch (Exception e) {
				log.error("get data by:" + commission_query +" record_count:"+record_count+ " error:" + e.getLocalizedMessage(), e);
				// On a query error the page is skipped and the next one is tried.
				record_now=++page_now*page_size;
				continue;
			}
			while (db_cursor.hasNext()) {
				db_object = db_cursor.next();
				_id = db_object.get("_id");
				map = db_object.toMap();
				map.put("id", _id.toString());
				map.remove("_id");
				try {
					team_member_commission = JSONObject.parseObject(JSON.toJSONString(map));
				} catch (Exception e) {
					log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
					continue;
				}
				if (team_member_commission == null || team_member_commission.isEmpty()) {
					log.error("data is null");
					continue;
				}
				//获取提成key
				key_sb.setLength(0);
				order_id = team_member_commission.getString("order_id");
				// The key uses from_team_id because the climb below looks rows up by each team
				// product's team, which is the from_team_id of both personal and team rows.
				key_sb.append(team_member_commission.getString("from_team_id"));
				key_sb.append("-");
				key_sb.append(order_id);
				key_sb.append("-");
				key_sb.append(team_member_commission.getString("product_id"));
				key_sb.append("-");
				key_sb.append(team_member_commission.getString("type"));
				if(!order_id_array.contains(order_id)){
					order_id_array.add(order_id);
				}
				team_member_commission_map.put(key_sb.toString(),JSONObject.parseObject(
						team_member_commission.toJSONString(),TeamMemberCommission.class));
			}
			record_now=++page_now*page_size;
		} while (record_now<=record_count);


		// 从order detail 获取数据
		BasicDBObject order_product_query= new BasicDBObject();
		// Only details of orders that already have commission rows are loaded. An empty id list
		// matches no details.
		order_product_query.put("order_id", new BasicDBObject("$in",order_id_array));

		BasicDBObject show_key = new BasicDBObject();
		show_key.put("order_no","1");
		show_key.put("order_time","1");
		show_key.put("pay_date","1");
		show_key.put("order_id","1");
		show_key.put("creator_id","1");
		show_key.put("user_id","1");
		show_key.put("productList","1");
		show_key.put("order_amount_pay","1");
		show_key.put("order_vip","1");

		page_now=0;
		record_now=0;
		record_count=0;
		JSONArray order_detail_array=null;
		String user_id=null;
		String order_no=null;
		String order_datetime=null;
		String pay_date=null;
		double order_amount_pay=0;

		JSONObject order_detail_jo=null;
		order_detail_array=new JSONArray();
		String vip_id=null;
		JSONObject vip_info=null;
		do {
			try {
				db_cursor = mongoTemplate.getCollection("def_order_detail")
						.find(order_product_query, show_key).skip(record_now).limit(page_size);
				if(record_count<=0){
					record_count=db_cursor.count();
				}
			} catch (Exception e) {
				log.error("get data by:" + order_product_query +" record_count:"+record_now+ " error:" + e.getLocalizedMessage(), e);
				record_now=++page_now*page_size;
				continue;
			}
			while (db_cursor.hasNext()) {
				db_object = db_cursor.next();
				_id = db_object.get("_id");
				try {
					order_detail_jo = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
				} catch (Exception e) {
					log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
					continue;
				}
				if (order_detail_jo == null || order_detail_jo.isEmpty()) {
					log.error("data is null");
					continue;
				}
				vip_info=order_detail_jo.getJSONObject("order_vip");
				vip_id=null;
				if(vip_info!=null){
					vip_id=vip_info.getString("vip_id");
				}
				pay_date=order_detail_jo.getString("pay_date");
				order_no=order_detail_jo.getString("order_no");
				order_datetime=order_detail_jo.getString("order_time");
				// The buyer is taken from the detail's creator_id.
				user_id = order_detail_jo.getString("creator_id");
				order_id = order_detail_jo.getString("order_id");
				order_amount_pay=order_detail_jo.getDoubleValue("order_amount_pay");
				// The detail's productList is one embedded object. The order fields, and the
				// detail's own _id as "id", are copied onto it so that each array item stands
				// alone.
				order_detail_jo=order_detail_jo.getJSONObject("productList");
				order_detail_jo.put("id",_id.toString());
				order_detail_jo.put("order_id", order_id);
				order_detail_jo.put("user_id", user_id);
				order_detail_jo.put("order_no", order_no);
				order_detail_jo.put("pay_date", pay_date);
				order_detail_jo.put("order_datetime", order_datetime);
				order_detail_jo.put("order_amount_pay", order_amount_pay);
				order_detail_jo.put("vip_id", vip_id);
				order_detail_array.add(order_detail_jo);
			}
			record_now=++page_now*page_size;
		} while (record_now<=record_count);

		List<TeamMemberCommission> insert_list=new ArrayList<>();
		List<DBObject> update_list = new ArrayList<>();
		Map<String,String> team_leader_map=new HashMap<>();
		String team_id=null;
		int product_count = 0;
		double standard_amount=0;
		double sales_amount=0;
		int order_detail_count=order_detail_array.size();
		double order_product_amount=0;
		String product_id=null;
		String current_time=null;
		String commission_type=null;
		TeamMemberCommission child_tmc=null;
		TeamMemberCommission current_tmc=null;
		TeamMemberCommission temp_current_tmc=null;
		String child_team_id=null;
		JSONObject team_product_jo=null;
		String team_product_id=null;
		Map<String,JSONObject> team_product_map=new HashMap<>();
		BasicDBObject temp_update_query=null;
		BasicDBObject temp_update_item=null;
		BasicDBObject temp_update_data=null;
		Map<String,String> new_commission_map=new HashMap<>();
		Map<String,String> current_team_product=new HashMap<>();
		for(int i=0;i<order_detail_count;i++){
			order_detail_jo=order_detail_array.getJSONObject(i);
			product_count = order_detail_jo.getIntValue("product_num");
			user_id=order_detail_jo.getString("user_id");
			team_id=order_detail_jo.getString("team_id");
			order_id=order_detail_jo.getString("order_id");
			product_id=order_detail_jo.getString("product_id");
			pay_date=order_detail_jo.getString("pay_date");
			order_product_amount = NumberUtil.round(order_detail_jo.getDoubleValue("product_amount"));
			order_amount_pay = NumberUtil.round(order_detail_jo.getDouble("order_amount_pay"));
			order_no=order_detail_jo.getString("order_no");
			order_datetime=order_detail_jo.getString("order_datetime");
			// Order-level fields are removed again so that product_info keeps the product fields
			// plus id, order_id and vip_id.
			order_detail_jo.remove("order_amount_pay");
			order_detail_jo.remove("user_id");
			order_detail_jo.remove("pay_date");
			order_detail_jo.remove("order_no");
			order_detail_jo.remove("order_datetime");
			standard_amount = NumberUtil.round(order_detail_jo.getDoubleValue("product_price"));
			standard_amount=NumberUtil.round((standard_amount*product_count));
			sales_amount=NumberUtil.round(order_detail_jo.getDoubleValue("product_amount"));
			child_tmc=null;
			commission_type="personal";
			current_team_product.clear();
			temp_current_tmc=null;
			team_product_id=order_detail_jo.getString("team_product_id");
			// The visited set is reset for each detail, but the team product cache is shared
			// across details, and a failed lookup is cached as null so it is not retried.
			while (StringUtils.isNotNull(team_product_id) && !current_team_product.containsKey(team_product_id)) {
				current_team_product.put(team_product_id,"");
				if(team_product_map.containsKey(team_product_id)) {
					team_product_jo=team_product_map.get(team_product_id);
				}else{
					try {
						team_product_jo = getTeamProduct(team_product_id);
					} catch (Exception e) {
						log.error( " error:" + e.getLocalizedMessage(), e);
						team_product_jo = null;
					}
					team_product_map.put(team_product_id,team_product_jo);
				}
				if(team_product_jo==null||team_product_jo.isEmpty()){
					child_tmc=null;
					log.error("not find team product by id:" + team_product_id);
					break;
				}
				// Moves up one step. child_team_id keeps the previous level's team for team rows.
				team_product_id=team_product_jo.getString("from_team_product_id");
				child_team_id=team_id;
				team_id=team_product_jo.getString("team_id");
				key_sb.setLength(0);
				key_sb.append(team_id);
				key_sb.append("-");
				key_sb.append(order_id);
				key_sb.append("-");
				key_sb.append(product_id);
				key_sb.append("-");
				key_sb.append(commission_type);
				current_tmc=team_member_commission_map.get(key_sb.toString());
				if( current_tmc==null){
					current_time = TimeUtils.getTime(System.currentTimeMillis());
					current_tmc=new TeamMemberCommission();
					current_tmc.set_id(new ObjectId());
					current_tmc.setCreator_id(user_id);
					current_tmc.setCreated_date(current_time);
					current_tmc.setModifier_id(user_id);
					current_tmc.setModified_date(current_time);
					current_tmc.setOrder_no(order_no);
					current_tmc.setOrder_datetime(order_datetime);
					current_tmc.setTeam_id(team_id);
					current_tmc.setOrder_id(order_id);
					current_tmc.setProduct_id(product_id);

					// A personal row is for the buyer, with the team product's team as both team
					// and from team. A team row uses the lower team as team_id and this team as
					// from_team_id, and pays the lower team's leader, looked up once and cached.
					if("personal".equals(commission_type)) {
						current_tmc.setUser_id(user_id);
						current_tmc.setFrom_team_id(team_id);
					}else{
						current_tmc.setTeam_id(child_team_id);
						current_tmc.setFrom_team_id(team_id);
						if(!team_leader_map.containsKey(child_team_id)){
							try {
								user_id = getLeader(child_team_id);
							} catch (Exception e) {
								log.error("get team leader by id:" + child_team_id + " error:" + e.getLocalizedMessage(), e);
								child_tmc=null;
								commission_type="team";
								// If the leader cannot be found, this level is skipped and the
								// chain restarts as a team level at the next team product.
								continue;
							}
							team_leader_map.put(child_team_id, user_id);
						}
						current_tmc.setUser_id(team_leader_map.get(child_team_id));
					}
					current_tmc.setPay_date(pay_date);
					current_tmc.setOrder_amount(order_amount_pay);
					current_tmc.setAmount(0);
					current_tmc.setStandard_amount(standard_amount);
					current_tmc.setSales_amount(order_product_amount);
					current_tmc.setScale(0);
					current_tmc.setStatus("1");
					current_tmc.setType(commission_type);
					current_tmc.setProduct_info(order_detail_jo);
					// Marks the ids created in this run, so the write step inserts them rather
					// than updating them.
					new_commission_map.put(current_tmc.get_id().toString(),"Y");
				}else{
					// 去掉已经匹配的数据
					team_member_commission_map.remove(key_sb.toString());
				}
				current_tmc.setVip_id(order_detail_jo.getString("vip_id"));
				current_tmc.setOrder_detail_id(order_detail_jo.getString("id"));
				current_tmc.setProduct_count(product_count);
				current_tmc.setStandard_amount(standard_amount);
				current_tmc.setSales_amount(sales_amount);

				// The first level found becomes the child, and every later level is a team row.
				if(child_tmc==null){
					commission_type="team";
					child_tmc=current_tmc;
					continue;
				}
				child_tmc.setParent_amount(current_tmc.getAmount());
				// A parent with status "3" reports its received amount as amount plus
				// adjust_amount. For example, 40 with an adjustment of -5 gives 35.
				if("3".equals(current_tmc.getStatus())){
					child_tmc.setParent_recive_amount(NumberUtil.round(current_tmc.getAmount()+current_tmc.getAdjust_amount()));
					child_tmc.setIs_recive_parent_amount("Y");
				}else{
					child_tmc.setIs_recive_parent_amount("N");
				}
				// A lower row is written only when it or its parent has a non-zero amount. A new
				// row that is zero in both is dropped.
				if(child_tmc.getParent_amount()!=0||child_tmc.getAmount()!=0) {
					child_tmc.setTeam_member_commission_id(current_tmc.get_id().toString());
					// A JSON round-trip copy is written, with _id rebuilt as an ObjectId from its
					// text so the stored key stays an ObjectId.
					temp_current_tmc=JSONObject.parseObject(child_tmc.toString(), TeamMemberCommission.class);
					temp_current_tmc.set_id(new ObjectId(temp_current_tmc.get_id().toString()));
					if(new_commission_map.containsKey(temp_current_tmc.get_id().toString())){
						insert_list.add(temp_current_tmc);
					}else{
						temp_update_query = new BasicDBObject("_id",
								temp_current_tmc.get_id());
						temp_update_item = new BasicDBObject();

						temp_update_item.put("vip_id", temp_current_tmc.getVip_id());
						temp_update_item.put("order_detail_id", temp_current_tmc.getOrder_detail_id());
						temp_update_item.put("product_count",temp_current_tmc.getProduct_count());
						temp_update_item.put("standard_amount", temp_current_tmc.getStandard_amount());
						temp_update_item.put("sales_amount", temp_current_tmc.getSales_amount());
						temp_update_item.put("parent_amount", temp_current_tmc.getParent_amount());
						temp_update_item.put("team_member_commission_id",
								temp_current_tmc.getTeam_member_commission_id());
						temp_update_item.put("parent_recive_amount", temp_current_tmc.getParent_recive_amount());
						temp_update_item.put("is_recive_parent_amount", temp_current_tmc.getIs_recive_parent_amount());
						temp_update_data = new BasicDBObject();
						temp_update_data.put("q", temp_update_query);
						temp_update_data.put("u", new BasicDBObject("$set", temp_update_item));
						temp_update_data.put("upsert", false);
						temp_update_data.put("multi", false);
						update_list.add(temp_update_data);
					}
				}else if(temp_current_tmc != null&&!new_commission_map.containsKey(temp_current_tmc.get_id().toString())){
					temp_update_item.put("team_member_commission_id","");
				}
				// This row takes the lower row's amount and its team when the teams differ, then
				// becomes the child for the next step.
				current_tmc.setChild_amount(child_tmc.getAmount());
				if(current_tmc.getTeam_id().equals(child_tmc.getTeam_id())){
					current_tmc.setChild_team_id("");
				}else{
					current_tmc.setChild_team_id(child_tmc.getTeam_id());
				}
				child_tmc=current_tmc;
				commission_type="team";
			}
			// The top row is skipped when the chain broke or its amount is 0.
			if(child_tmc == null || child_tmc.getAmount()==0) {
				if(temp_current_tmc != null&&!new_commission_map.containsKey(temp_current_tmc.get_id().toString())){
					temp_update_item.put("team_member_commission_id","");
				}
				continue;
			}

			// The top row has no parent, so its parent link is written empty.
			child_tmc.setTeam_member_commission_id("");
			child_tmc.set_id(new ObjectId(child_tmc.get_id().toString()));
			if(new_commission_map.containsKey(child_tmc.get_id().toString())){
				insert_list.add(child_tmc);
			}else{
				temp_update_query = new BasicDBObject("_id",
						child_tmc.get_id());
				temp_update_item = new BasicDBObject();
				temp_update_item.put("vip_id", child_tmc.getVip_id());
				temp_update_item.put("order_detail_id", child_tmc.getOrder_detail_id());
				temp_update_item.put("product_count",child_tmc.getProduct_count());
				temp_update_item.put("standard_amount", child_tmc.getStandard_amount());
				temp_update_item.put("sales_amount", child_tmc.getSales_amount());
				temp_update_item.put("parent_amount", child_tmc.getParent_amount());
				temp_update_item.put("team_member_commission_id",
						child_tmc.getTeam_member_commission_id());
				temp_update_item.put("parent_recive_amount", child_tmc.getParent_recive_amount());
				temp_update_item.put("is_recive_parent_amount", child_tmc.getIs_recive_parent_amount());
				temp_update_data = new BasicDBObject();
				temp_update_data.put("q", temp_update_query);
				temp_update_data.put("u", new BasicDBObject("$set", temp_update_item));
				temp_update_data.put("upsert", false);
				temp_update_data.put("multi", false);
				update_list.add(temp_update_data);
			}
		}
		// 批量修改
		int count = 0;
		int list_count = update_list.size();
		int for_count = list_count / 1000;
		if (list_count % 1000 > 0) {
			++for_count;
		}
		if (list_count > 0) {
			int last_no = 0;
			List<DBObject> temp_update_list = null;
			for (int i = 0; i < for_count; i++) {
				last_no = (i + 1) * 1000;
				if (last_no > list_count) {
					last_no = list_count;
				}
				temp_update_list = update_list.subList((i * 1000), last_no);
				try {
					DBObject command = new BasicDBObject();
					command.put("update", "def_team_member_commission");
					command.put("updates", temp_update_list);
					command.put("ordered", false);
					// A failed chunk is logged and the remaining chunks are still sent.
					mongoTemplate.executeCommand(command);
				} catch (Exception e) {
					log.error("save error:" + e.getLocalizedMessage(), e);
				}
			}
		}
		// New rows are inserted after the updates, in one call.
		if(insert_list.size()>0) {
			try {
				mongoTemplate.insertAll(insert_list);
			} catch (Exception e) {
				log.error("insert error:" + e.getLocalizedMessage(), e);
			}
		}
		response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
		return response;
	}

	private File resolveInWorkingDir(String relative_path) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the check. Path.startsWith
		// compares whole name parts, so "data/x.csv" passes, while "../x.csv" or a sibling folder
		// such as "/app2" under "/app" is rejected.
		File base = new File(System.getProperty("user.dir")).getCanonicalFile();
		File target = new File(base, relative_path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("path is outside of working directory: " + relative_path);
		}
		return target;
	}

	private String getLeader(String team_id) {
		// Returns the leader field of the team in def_team as text. It throws CommonException for
		// an id that is not an ObjectId or for a team that is not found, and database errors are
		// logged and handled as not found.
		BasicDBObject db_query = new BasicDBObject();
		try {
			db_query.put("_id", new ObjectId(team_id));
		} catch (Exception e) {
			log.error("string to objectid(" + team_id + ") error:" + e.getLocalizedMessage(), e);
			throw new CommonException("团队主键有误");
		}

		BasicDBObject show_key = new BasicDBObject("leader", "1");
		DBObject db_object = null;
		try {
			db_object = mongoTemplate.getCollection("def_team").findOne(db_query, show_key);
		} catch (Exception e) {
			log.error("get team grade id by:" + db_query + " error:" + e.getLocalizedMessage(), e);
		}
		if (db_object == null) {
			log.error("not find team by:" + db_query);
			throw new CommonException("未获取到团队数据");
		}
		return StringUtils.valueOf(db_object.get("leader"));
	}
}
