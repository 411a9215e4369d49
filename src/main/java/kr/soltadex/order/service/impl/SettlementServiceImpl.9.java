package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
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
	public DataResponse queryAll(DataRequest dataRequest){
		DataResponse dataResponse = new DataResponse();
		
		JSONObject jdata = dataRequest.getData();
		if(jdata==null || jdata.isEmpty()){
			log.error("param mast not be null");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return dataResponse;
		}

		String user_id = jdata.getString("user_id");
		if(StringUtils.isNull(user_id)){
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
			return dataResponse;
		}

		String status = jdata.getString("status");

		int page_size = 10;
		try{
			page_size = jdata.getIntValue("page_size");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_size = page_size <= 0 ? 10: page_size;
		int page_num = 0;
		try{
			page_num = jdata.getIntValue("page_num");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_num = page_num<0 ? 0: page_num;

		int record_now = page_size * page_num;
		
		BasicDBObject show_key = new BasicDBObject();
		show_key.put("begin_date", "1");
		show_key.put("end_date", "1");
		show_key.put("type", "1");
		show_key.put("status", "1");
		show_key.put("settlement_bill_no", "1");
		show_key.put("creator_id", "1");
		show_key.put("created_date", "1");
		show_key.put("team_id", "1");
		show_key.put("commission_amount", "1");
		show_key.put("adjustment_amount", "1");
		show_key.put("settlement_user_id", "1");
		show_key.put("settlement_team_id", "1");

		BasicDBObject data_query = new BasicDBObject("is_send","Y");
		data_query.put("settlement_user_id", user_id);
		if(StringUtils.isNotNull(status)){
			data_query.put("status", status);
		}

		DBCursor db_cursor = null;
		try{
			db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query, show_key).skip(record_now).limit(page_size);
		}catch(Exception e){
			log.error("get settlement by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
			return dataResponse;
		}
		if(db_cursor==null){
			log.error("not find settlement by:"+data_query);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
			return dataResponse;
		}

		Map map = null;
		JSONArray result_data = new JSONArray();
		JSONObject temp_data = null;
		String type = null;
		String temp_team_id = null;
		Object _id = null;
		DBObject db_object = null;
		while(db_cursor.hasNext()){
			db_object = db_cursor.next();

			_id = db_object.get("_id");
			map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");
			
			temp_data = JSONObject.parseObject(JSON.toJSONString(map));
			type = temp_data.getString("type");
			try{
				temp_team_id = temp_data.getString("team_id");
				JSONObject temp_team_info = userTeamAuthority.getTeam(temp_team_id,null);
				temp_data.put("team_info", temp_team_info);
				
				String temp_user_id = temp_data.getString("creator_id");
				JSONObject temp_user_info = userRedisUtils.getUser(temp_user_id,false);
				temp_data.put("user_info", temp_user_info);
			}catch(Exception e){
				log.error("get team or user error:"+e.getLocalizedMessage(),e);
				continue;
			}
			
			result_data.add(temp_data);
		}

		int count = db_cursor.count();
		int pages = count/page_size;
		if(count%page_size>0){
			pages++;
		}

		BasicDBObject group_item = new BasicDBObject();
		group_item.put("_id", "");
		group_item.put("commission_amount", new BasicDBObject("$sum","$commission_amount"));
		group_item.put("adjustment_amount", new BasicDBObject("$sum","$adjustment_amount"));
		BasicDBObject aggregate_group = new BasicDBObject("$group",group_item);
		BasicDBObject aggregate_query = new BasicDBObject("$match",data_query);
		AggregationOutput output = null;
		try{
			output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_query,aggregate_group);
		}catch(Exception e){
			log.error("get sum by:"+aggregate_query+" group:"+aggregate_group+" error:"+e.getLocalizedMessage(),e);
		}

		JSONObject settlement_data = new JSONObject();
		if(output!=null){
			Iterable<DBObject> aggregate_result = output.results();
			double commission_amount = 0d;
			double adjustment_amount = 0d;
			for(DBObject dbo:aggregate_result){
				try{
					commission_amount = Double.valueOf(StringUtils.valueOf(dbo.get("commission_amount")));
					commission_amount = NumberUtil.round(commission_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				try{
					adjustment_amount = Double.valueOf(StringUtils.valueOf(dbo.get("adjustment_amount")));
					adjustment_amount = NumberUtil.round(adjustment_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				settlement_data.put("amount", NumberUtil.round(commission_amount+adjustment_amount));
			}
		}

		settlement_data.put("page_num", page_num);
		settlement_data.put("page_size", page_size);
		settlement_data.put("pages", pages);
		settlement_data.put("count", count);
		settlement_data.put("message", result_data);
		
		dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_data);
		return dataResponse;
	}

	@Override
	public DataResponse queryMineByName(DataRequest dataRequest){
		DataResponse dataResponse = new DataResponse();
		
		JSONObject jdata = dataRequest.getData();
		if(jdata==null || jdata.isEmpty()){
			log.error("param mast not be null");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return dataResponse;
		}

		String user_id = jdata.getString("user_id");
		if(StringUtils.isNull(user_id)){
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
			return dataResponse;
		}
		
		String name = jdata.getString("name");
		if(StringUtils.isNull(name)){
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("搜索名称不能为空");
			return dataResponse;
		}
		String created_begin_date = jdata.getString("created_begin_date");
		String created_end_date = jdata.getString("created_end_date");
		if(StringUtils.isNotNull(created_end_date)){
			created_end_date += " 23:59:59";
		}
		String settlement_begin_date = jdata.getString("settlement_begin_date");
		String settlement_end_date = jdata.getString("settlement_end_date");
		String settlement_no = jdata.getString("settlement_no");
		String creator_name = jdata.getString("creator_name");
		String team_name = jdata.getString("team_name");
		String status = jdata.getString("status");
		String settlement_type = jdata.getString("type");
		if(StringUtils.isNotNull(settlement_type) 
				&& !"team".equalsIgnoreCase(settlement_type) && !"personal".equalsIgnoreCase(settlement_type)){
			log.error("type mast be done \"\",team,personal");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询类型错误");
			return dataResponse;
		}
		
		int page_size = 10;
		try{
			page_size = jdata.getIntValue("page_size");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_size = page_size<=0?10:page_size;
		int page_num = 0;
		try{
			page_num = jdata.getIntValue("page_num");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_num = page_num<0?0:page_num;
		
		int record_now = page_size*page_num;
		
		Pattern regexp_name = null;
		
		DBCursor db_cursor = null;
		BasicDBObject data_query = null;
		BasicDBObject show_key = new BasicDBObject();

		JSONArray create_user_id_array = new JSONArray();//创建者用户搜索
		JSONArray create_team_id_arrry = new JSONArray();//创建团队搜索
		
		JSONArray users = new JSONArray();//当前用户id
		users.add(user_id);
		
		Object _id = null;
		DBObject db_object = null;
		if(StringUtils.isNotNull(creator_name)){
			regexp_name = Pattern.compile(Pattern.quote(creator_name),Pattern.CASE_INSENSITIVE);
			data_query = new BasicDBObject();
			data_query.put("is_leader", "Y");
			data_query.put("name", regexp_name);
			data_query.put("is_active", "Y");
			
			show_key.put("user_id", "1");
			
			try{
				db_cursor = mongoTemplate.getCollection("def_team_member").find(data_query, show_key);
			}catch(Exception e){
				log.error("get team member by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			}
			if(db_cursor!=null){
				String temp_user_id = null;
				while(db_cursor.hasNext()){
					db_object = db_cursor.next();
					
					temp_user_id = StringUtils.valueOf(db_object.get("user_id"));
					if(StringUtils.isNotNull(temp_user_id) && !create_user_id_array.contains(temp_user_id)){
						create_user_id_array.add(temp_user_id);
					}
				}
			}	
		}
		if(StringUtils.isNotNull(team_name)){
			data_query = new BasicDBObject();
			regexp_name = Pattern.compile(Pattern.quote(team_name),Pattern.CASE_INSENSITIVE);
			data_query.put("name", regexp_name);
			
			BasicDBList temp_query_list = new BasicDBList();
			temp_query_list.add(new BasicDBObject("leader", user_id));
			temp_query_list.add(new BasicDBObject("admins", new BasicDBObject("$in",users)));
			
			data_query.put("$or", temp_query_list);
			
			show_key.clear();
			show_key.put("_id", "1");
			try{
				db_cursor = mongoTemplate.getCollection("def_team").find(data_query, show_key);
			}catch(Exception e){
				log.error("get team by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			}
			if(db_cursor!=null){
				while(db_cursor.hasNext()){
					db_object = db_cursor.next();
					
					_id = db_object.get("_id");
					create_team_id_arrry.add(_id.toString());
				}
			}	
		}
		
		data_query = new BasicDBObject();
		data_query.put("members", new BasicDBObject("$in",users));
				
		show_key.clear();
		show_key.put("_id", "1");
		show_key.put("leader", "1");
		show_key.put("name", "1");
		show_key.put("admins", "1");

		try{
			db_cursor = mongoTemplate.getCollection("def_team").find(data_query,show_key);
		}catch(Exception e){
			log.error("query by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}
		if(db_cursor==null){
			log.error("not find data by:"+data_query);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}

		String temp_team_name = null;
		
		regexp_name = Pattern.compile("\\.*"+Pattern.quote(name)+"\\.*",Pattern.CASE_INSENSITIVE);
		
		Matcher matcher_name = null;
		JSONArray team_id_array = new JSONArray();
		JSONArray team_id_all = new JSONArray();
		JSONArray team_leader = new JSONArray();
		String leader = null;
		JSONArray team_admins = null;
		while(db_cursor.hasNext()) {
			db_object = db_cursor.next();
			
			_id = db_object.get("_id");
			
			leader = StringUtils.valueOf(db_object.get("leader"));
			team_admins = JSONArray.parseArray(JSON.toJSONString(db_object.get("admins")));
			if(!user_id.equals(leader) && (team_admins==null || !team_admins.contains(user_id))){
				log.error("only leader or admins can get settlements");
				continue;
			}
			if(!StringUtils.isNull(settlement_type) && !"team".equals(settlement_type)){
				log.info("not search team");
				continue;
			}
			if(!user_id.equals(leader) && !team_leader.contains(leader)){
				team_leader.add(leader);
			}
			team_id_all.add(_id.toString());

			temp_team_name = StringUtils.valueOf(db_object.get("name"));
			if(StringUtils.isNull(temp_team_name)){
				log.error("team name is null");
				continue;
			}
			matcher_name = regexp_name.matcher(temp_team_name);
			if(matcher_name.find()){
				team_id_array.add(_id.toString());
			}else{
				log.error("team name:"+temp_team_name+" not matcher find name:"+name);
			}
		}
		if(StringUtils.isNull(settlement_type) || "personal".equalsIgnoreCase(settlement_type)){//查询用户
			data_query.clear();
			regexp_name = Pattern.compile(Pattern.quote(name),Pattern.CASE_INSENSITIVE);
			data_query.put("name", regexp_name);
			data_query.put("team_id", new BasicDBObject("$in",team_id_all));
			data_query.put("is_active", "Y");
			
			show_key.clear();
			show_key.put("team_id", "1");
			try{
				db_cursor = mongoTemplate.getCollection("def_team_member").find(data_query,show_key);
			}catch(Exception e){
				log.error("get team error:"+e.getLocalizedMessage(),e);
			}
			if(db_cursor!=null){
				while(db_cursor.hasNext()) {
					db_object = db_cursor.next();
						
					_id = db_object.get("_id");
					if(!team_id_array.contains(_id.toString())){
						team_id_array.add(_id.toString());
					}
				}
			}	
		}
		
		data_query.clear();
		data_query.put("is_send", "Y");//已发送状态
		data_query.put("settlement_team_id", new BasicDBObject("$in",team_id_array));
		data_query.put("settlement_user_id", user_id);
		if(StringUtils.isNotNull(status)){
			data_query.put("status", status);
		}
		if(create_team_id_arrry.size()>0){
			data_query.put("team_id", new BasicDBObject("$in",create_team_id_arrry));
		}
		if(StringUtils.isNotNull(settlement_no)){
			regexp_name = Pattern.compile(Pattern.quote(settlement_no),Pattern.CASE_INSENSITIVE);
			data_query.put("settlement_bill_no", regexp_name);
		}
		if(StringUtils.isNotNull(settlement_type)){
			data_query.put("type", settlement_type);
		}
		// both bounds of the creation date go into one range condition
		BasicDBObject created_range = new BasicDBObject();
		if(StringUtils.isNotNull(created_begin_date)){
			created_range.put("$gte", created_begin_date);
		}
		if(StringUtils.isNotNull(created_end_date)){
			created_range.put("$lte", created_end_date);
		}
		if(!created_range.isEmpty()){
			data_query.put("created_date", created_range);
		}
		if(StringUtils.isNotNull(settlement_begin_date)){
			data_query.put("begin_date", new BasicDBObject("$gte",settlement_begin_date));
		}
		if(StringUtils.isNotNull(settlement_end_date)){
			data_query.put("end_date", new BasicDBObject("$lte",settlement_end_date));
		}
		
		BasicDBObject aggregate_group = new BasicDBObject();
		try{
			db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query).skip(record_now).limit(page_size);
		}catch(Exception e){
			log.error("get data by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}
		
		if(db_cursor==null){
			log.error("not find data by:"+data_query);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}

		Map map = null;
		JSONArray data_array = new JSONArray();
		String type = null;
		String temp_team_id = null;
		String temp_user_id = null;
		JSONObject temp_user_info = null;
		JSONObject temp_team_info = null;
		JSONObject temp_settlement_info = null;
		while(db_cursor.hasNext()) {
			db_object = db_cursor.next();
			
			_id = db_object.get("_id");
			map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");
			
			temp_settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
			
			type = StringUtils.valueOf(map.get("type"));
			try{
				temp_team_id = temp_settlement_info.getString("settlement_team_id");
				temp_team_info = userTeamAuthority.getTeam(temp_team_id,null);
				temp_settlement_info.put("team_info", temp_team_info);
				
				temp_user_id = temp_settlement_info.getString("settlement_user_id");
				temp_user_info = userRedisUtils.getUser(temp_user_id,false);
				temp_settlement_info.put("user_info", temp_user_info);
			}catch(Exception e){
				log.error("get team or user error:"+e.getLocalizedMessage(),e);
			}
			
			data_array.add(temp_settlement_info);
		}
		
		JSONObject result_data = new JSONObject();
		
		int count = db_cursor.count();
		int pages = count/page_size;
		if(count%page_size>0){
			pages++;
		}

		AggregationOutput output = null;
		aggregate_group.put("_id", "");
		aggregate_group.put("commission_amount", new BasicDBObject("$sum","$commission_amount"));
		aggregate_group.put("adjustment_amount", new BasicDBObject("$sum","$adjustment_amount"));
		BasicDBObject aggregate_query = new BasicDBObject("$match",data_query);
		aggregate_group = new BasicDBObject("$group",aggregate_group);
		try{
			output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_query,aggregate_group);
		}catch(Exception e){
			log.error("get sum by:"+aggregate_query+" group:"+aggregate_group+" error:"+e.getLocalizedMessage(),e);
		}
		if(output!=null){
			Iterable<DBObject> aggregate_result = output.results();
			double commission_amount = 0d;
			double adjustment_amount = 0d;
			for(DBObject dbo:aggregate_result){
				try{
					commission_amount = Double.valueOf(StringUtils.valueOf(dbo.get("commission_amount")));
					commission_amount = NumberUtil.round(commission_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				try{
					adjustment_amount = Double.valueOf(StringUtils.valueOf(dbo.get("adjustment_amount")));
					adjustment_amount = NumberUtil.round(adjustment_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				result_data.put("amount", NumberUtil.round(commission_amount+adjustment_amount));
			}
		}
		
		result_data.put("page_num", page_num);
		result_data.put("page_size", page_size);
		result_data.put("pages", pages);
		result_data.put("count", count);
		result_data.put("message", data_array);
		
		dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
		return dataResponse;
	}
}
