package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.order.service.SettlementService;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class SettlementServiceImpl implements SettlementService {
    private static final Logger log = LogManager.getLogger(SettlementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    UserRedisUtils userRedisUtils;
    @Autowired
    UserTeamAuthority userTeamAuthority;

    @Override
	public DataResponse teamSettlementBillItemList(DataRequest request) {
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
		}
		String user_id = data.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
		}
		String team_id = data.getString("team_id");
		if (StringUtils.isNull(team_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
		}
		String settlement_bill_id = data.getString("settlement_bill_id");
		if (StringUtils.isNull(settlement_bill_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
		}
		String status = data.getString("status");
		if (StringUtils.isNull(status)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算单状态");
		}
		String name = data.getString("name");
		Pattern regexp_name = null;

		int page_size = 10;
		try {
			page_size = data.getIntValue("page_size");
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		page_size = page_size <= 0 ? 10 : page_size;
		int page_num = 0;
		try {
			page_num = data.getIntValue("page_num");
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		page_num = page_num < 0 ? 0 : page_num;
		int record_now = page_size * page_num;

		BasicDBObject data_query = new BasicDBObject();
		try {
			data_query.put("settlement_bill_id", settlement_bill_id);
		} catch (Exception e) {
			log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
		}
		DBCursor db_cursor = null;
		if (StringUtils.isNotNull(name)) {
			BasicDBObject data_query_s = new BasicDBObject();
			data_query_s.put("_id", new ObjectId(settlement_bill_id));
			BasicDBObject show_key = new BasicDBObject();
			show_key.put("_id", "1");
			show_key.put("team_childs.from_team_id", "1");
			show_key.put("team_members.user_id", "1");
			DBObject db_object = null;
			try {
				db_object = mongoTemplate.getCollection("slm_settlement_bill").findOne(data_query_s, show_key);
			} catch (Exception e) {
				log.error("query by:" + data_query + " error:" + e.getLocalizedMessage(), e);
				return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			}
			if (db_object == null) {
				log.error("not find data by:" + data_query);
				return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			}
			Object _id = db_object.get("_id");
			Map map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");

			String childs = map.get("team_childs").toString();
			String members = map.get("team_members").toString();
			JSONArray team_childs = null;
			BasicDBList team_id_array = new BasicDBList();
			if (StringUtils.isNotNull(childs)) {
				team_childs = JSONArray.parseArray(childs);
				BasicDBList basicDBList1 = new BasicDBList();
				for (int i = 0; i < team_childs.size(); i++) {
					JSONObject child = team_childs.getJSONObject(i);
					basicDBList1.add(new ObjectId(child.getString("from_team_id")));
				}
				BasicDBObject data_query_team = new BasicDBObject();
				data_query_team.put("_id", new BasicDBObject("$in", basicDBList1));
				show_key = new BasicDBObject();
				show_key.put("_id", "1");
				show_key.put("name", "1");
				DBCursor team_db_cursor = null;
				try {
					team_db_cursor = mongoTemplate.getCollection("def_team").find(data_query_team, show_key);
				} catch (Exception e) {
					log.error("query by:" + data_query_team + " error:" + e.getLocalizedMessage(), e);
					return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
				}
				if (team_db_cursor == null) {
					log.error("not find data by:" + data_query_team);
					return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
				}
				Object item_id = null;
				String team_name = null;
				DBObject item_db_object = null;
				regexp_name = Pattern.compile("\\.*" + Pattern.quote(name) + "\\.*", Pattern.CASE_INSENSITIVE);
				Matcher matcher_name = null;
				JSONArray team_id_all = new JSONArray();
				while (team_db_cursor.hasNext()) {
					item_db_object = team_db_cursor.next();
					item_id = item_db_object.get("_id");
					team_id_all.add(item_id.toString());
					team_name = StringUtils.valueOf(item_db_object.get("name"));
					if (StringUtils.isNull(team_name)) {
						log.error("team name is null");
						continue;
					}
					matcher_name = regexp_name.matcher(team_name);
					if (matcher_name.find()) {
						team_id_array.add(item_id.toString());
					} else {
						log.error("team name:" + team_name + " not matcher find name:" + name);
					}
				}
			}

			JSONArray team_members = null;
			BasicDBList user_id_array = new BasicDBList();
			if (StringUtils.isNotNull(members)) {
				BasicDBList basicDBList1 = new BasicDBList();
				team_members = JSONArray.parseArray(members);
				for (int i = 0; i < team_members.size(); i++) {
					JSONObject member = team_members.getJSONObject(i);
					basicDBList1.add(member.getString("user_id"));
				}
				data_query.clear();
				regexp_name = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
				data_query.put("name", regexp_name);
				data_query.put("user_id", new BasicDBObject("$in", basicDBList1));
				data_query.put("team_id", team_id);
				data_query.put("is_active", "Y");
				show_key.clear();
				show_key.put("user_id", "1");
				try {
					db_cursor = mongoTemplate.getCollection("def_team_member").find(data_query, show_key);
				} catch (Exception e) {
					log.error("get team error:" + e.getLocalizedMessage(), e);
				}
				if (db_cursor != null) {
					while (db_cursor.hasNext()) {
						db_object = db_cursor.next();
						_id = db_object.get("user_id");
						if (!user_id_array.contains(_id.toString())) {
							user_id_array.add(_id.toString());
						}
					}
				}
			}
			data_query.clear();
			data_query.put("settlement_bill_id", settlement_bill_id);
			data_query.put("is_send", "Y");
			if (user_id_array.size() > 0) {
				data_query.put("settlement_user_id", new BasicDBObject("$in", user_id_array));
			}
			if (team_id_array.size() > 0) {
				data_query.put("settlement_team_id", new BasicDBObject("$in", team_id_array));
			}
		}
		if (StringUtils.isNotNull(status)) {
			data_query.put("status", status);
		}

		BasicDBObject show_key = new BasicDBObject();
		try {
			db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query).skip(record_now)
					.limit(page_size);
		} catch (Exception e) {
			log.error("get data by:" + data_query + " error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
		}
		if (db_cursor == null) {
			log.error("not find data by:" + data_query);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
		}
		Object _id = null;
		Map map = null;
		DBObject db_object = null;
		JSONArray data_array = new JSONArray();
		String type = null;
		String temp_team_id = null;
		String temp_user_id = null;
		JSONObject temp_user_info = null;
		JSONObject temp_team_info = null;
		JSONObject temp_settlement_info = null;
		double amount = 0, adjust_amount = 0, parent_income_auount = 0;
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			_id = db_object.get("_id");
			map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");
			temp_settlement_info = JSONObject.parseObject(JSON.toJSONString(map));

			type = StringUtils.valueOf(map.get("type"));
			try {
				if ("team".equals(type)) {
					temp_team_id = temp_settlement_info.getString("settlement_team_id");
					temp_team_info = userTeamAuthority.getTeam(temp_team_id, null);
					temp_settlement_info.put("team_info", temp_team_info);
				} else if ("personal".equals(type)) {
					temp_user_id = temp_settlement_info.getString("settlement_user_id");
					temp_user_info = userRedisUtils.getUser(temp_user_id, false);
					temp_settlement_info.put("user_info", temp_user_info);
				}
			} catch (Exception e) {
				log.error("get team or user error:" + e.getLocalizedMessage(), e);
			}

			parent_income_auount=NumberUtil.round(temp_settlement_info.getDoubleValue("parent_income_amount"));
			temp_settlement_info.put("income_amount",parent_income_auount);

			amount = NumberUtil.round(temp_settlement_info.getDoubleValue("amount"));
			temp_settlement_info.put("payment_amount", amount);
			if ("1".equals(status)) {
				temp_settlement_info.put("real_payment_amount", 0);
			} else {
				adjust_amount = NumberUtil.round(temp_settlement_info.getDoubleValue("adjust_amount"));
				temp_settlement_info.put("real_payment_amount", NumberUtil.round(amount + adjust_amount));
			}
			data_array.add(temp_settlement_info);
		}

		int count = db_cursor.count();
		int pages = count / page_size;
		if (count % page_size > 0) {
			pages++;
		}
		JSONObject result_data = new JSONObject();
		result_data.put("page_num", page_num);
		result_data.put("page_size", page_size);
		result_data.put("pages", pages);
		result_data.put("count", count);
		result_data.put("message", data_array);
		return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
    }

    @Override
	public DataResponse teamSettlementBillItemInfo(DataRequest request) {
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
		}
		String user_id = data.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
		}
		String settlement_bill_item_id = data.getString("settlement_bill_item_id");
		if (StringUtils.isNull(settlement_bill_item_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
		}
		BasicDBObject data_query = new BasicDBObject();
		DBObject db_object = null;
		try {
			data_query.put("_id", new ObjectId(settlement_bill_item_id));
		} catch (Exception e) {
			log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
		}
		try {
			db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query);
		} catch (Exception e) {
			log.error("get settlement by:" + data_query + " error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
		}
		if (db_object == null) {
			log.error("not find settlement by:" + data_query);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
		}
		Object _id = db_object.get("_id");
		Map map = db_object.toMap();
		map.put("id", _id.toString());
		map.remove("_id");
		JSONObject settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
		String temp_user_id = settlement_info.getString("creator_id");
		if (StringUtils.isNotNull(temp_user_id)) {
			try {
				settlement_info.put("user_info", userRedisUtils.getUser(temp_user_id, false));
			} catch (Exception e) {
				log.error("get user error:" + e.getLocalizedMessage(), e);
			}
		}

		String temp_team_id = settlement_info.getString("team_id");
			if (StringUtils.isNotNull(temp_team_id)) {
				try {
					settlement_info.put("team_info", userTeamAuthority.getTeam(temp_team_id, null));
				} catch (Exception e) {
					log.error("get team error:" + e.getLocalizedMessage(), e);
				}
			}
		JSONObject order_info=null;
		String status=settlement_info.getString("status");
		JSONArray order_list = settlement_info.getJSONArray("team_member_commissioms_orders");
		if(order_list != null && !order_list.isEmpty()){
			double amount=0,adjust_amount=0,parent_income_amount=0;
			int order_count = order_list.size(),order_product_count=0;
			JSONArray valid_order_array = new JSONArray();
			JSONObject order_product_info = null;
			JSONArray order_product_array = null;
			for (int i=0;i<order_count;i++) {
				order_info = order_list.getJSONObject(i);
				if(order_info==null||order_info.isEmpty()){
					log.error("order info is null");
					continue;
				}
				parent_income_amount=NumberUtil.round(order_info.getDoubleValue("parent_income_amount"));
				order_info.put("income_amount",parent_income_amount);
				amount = NumberUtil.round(order_info.getDoubleValue("amount"));
				order_info.put("payment_amount", amount);
				if ("1".equals(status)) {
					order_info.put("real_payment_amount", 0);
				} else {
					adjust_amount = NumberUtil.round(order_info.getDoubleValue("adjust_amount"));
					order_info.put("real_payment_amount", NumberUtil.round(amount + adjust_amount));
				}
				order_info.remove("c_p_array");
				valid_order_array.add(order_info);
			}
		}
		double parent_income_auount = NumberUtil.round(settlement_info.getDoubleValue("parent_income_amount"));
		settlement_info.put("income_amount",parent_income_auount);
		double amount = NumberUtil.round(settlement_info.getDoubleValue("amount"));
		settlement_info.put("payment_amount", amount);
		if ("1".equals(status)) {
			settlement_info.put("real_payment_amount", 0);
		} else {
			double adjust_amount = NumberUtil.round(settlement_info.getDoubleValue("adjust_amount"));
			settlement_info.put("real_payment_amount", NumberUtil.round(amount + adjust_amount));
		}
		return response.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_info);
    }

}
