/*
 * Produces memorandum statistics for reports in two ways: per team across a team and its child
 * teams, or per member within one team. Both methods get team data through TeamAgent and read
 * active memorandum documents from the def_memorandum MongoDB collection. For each team or member
 * they count all, used and overdue records, then sort the rows by one chosen count. The request's
 * "type" value picks both the sort field and the direction. Rows are returned in a DataResponse
 * under "message", with code "0" on success or "-1" and the exception message on failure.
 */
package kr.soltadex.report.service.impl.remind;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.report.service.define.RemindAnalysisService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Holds no state apart from the three injected collaborators; every count and row lives in method
 * locals.
 */
@Component
public class RemindAnalysisServiceImpl implements RemindAnalysisService {

    private static final Logger log = LogManager.getLogger(RemindAnalysisServiceImpl.class);

    @Autowired
    TeamAgent teamAgent;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UserRedisUtils userRedisUtils;

    /**
     * 备忘录分析按团队统计
     */
    @Override
    public DataResponse getDataByTeam(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        // These flags are written into the caller's own request data. The whole object is then
        // sent to the child-team lookup, so the flags reach the team service together with
        // whatever the caller supplied.
        JSONObject data = dataRequest.getData();
        data.put("is_contains_self", "Y");
        data.put("is_all_child", "N");

        // "type" must have the form "<count>_<direction>"; for example, "overdue_desc" gives
        // type_day "overdue" and type_sort "desc". A null type, or one without an underscore,
        // throws here before the try block, so the caller gets an exception rather than a failed
        // DataResponse.
        String type = data.getString("type");
        String type_day = type.split("_")[0];
        String type_sort = type.split("_")[1];

        // Computed once, so every memorandum in this request is judged against the same current
        // time.
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);

        try {
            JSONObject team_info = teamAgent.getData(data, "/team/getChildTeams");
            // The team service's "list" is read as a list of team id strings, and each id becomes
            // one candidate row.
            List<String> team_ids = (List<String>) team_info.get("list");
            log.info("---jsonArray--" + team_ids);
            DBCollection dbCollection = mongoTemplate.getCollection("def_memorandum");

            JSONArray array = new JSONArray();
            for (int i = 0; i < team_ids.size(); i++) {
                JSONObject jsonObject = new JSONObject();

                BasicDBObject memorandum_query = new BasicDBObject();
                String item_team_id = team_ids.get(i);

                // 团队id或小组id
                memorandum_query.put("team_id", item_team_id);
                memorandum_query.put("is_active", "Y");

                //查询所有备忘录
                BasicDBObject show_key = new BasicDBObject();
                // The projection limits each returned document to the fields the counting loop
                // reads; MongoDB still adds _id.
                show_key.put("team_id", 1);
                show_key.put("status", 1);
                show_key.put("remind_time", 1);
                DBCursor dbCur = dbCollection.find(memorandum_query, show_key);
                int used_count = 0;
                int overdue_count = 0;

                // all_count comes from the server-side count of the same query, so it includes
                // every active memorandum, whichever branch below that memorandum falls into.
                int all_count = dbCur.count();
                while (dbCur.hasNext()) {
                    DBObject memorandum = dbCur.next();
                    // Field values are read as strings. Status "0" marks a memorandum as used; any
                    // other status, including a missing one, goes to the overdue check.
                    Map<String, String> map = memorandum.toMap();

                    String time = map.get("remind_time");
                    String status = map.get("status");
                    if ("0".equals(status)) {
                        used_count++;
                    } else {
                        // 比较提醒时间是否在当前时间之前
                        if (TimeUtils.compareDateTime(time, current, TimeUtils.DATETIME_FORMAT_DATE)) {
                            overdue_count++;
                        }
                    }
                }

                // The team name is fetched only after counting. If that lookup throws, or returns
                // no "message" or an empty one, the team is left out of the result and its counts
                // are discarded.
                JSONObject team_param = new JSONObject();
                team_param.put("team_id", item_team_id);
                try {
                    team_info = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                    team_info = team_info.getJSONObject("message");
                } catch (Exception e) {
                    log.error("get team error:" + e.getLocalizedMessage(), e);
                    continue;
                }
                if (team_info == null || team_info.isEmpty()) {
                    log.error("not find team form rest:" + team_param);
                    continue;
                }
                jsonObject.put("team_name", team_info.getString("name"));
                jsonObject.put("team_id", item_team_id);
                jsonObject.put("used_count", used_count);
                jsonObject.put("all_count", all_count);
                jsonObject.put("overdue_count", overdue_count);
                array.add(jsonObject);
            }

            // The sort key is built from the type prefix, so "used" sorts on "used_count". Any
            // direction other than "asc" sorts descending.
            if (type_sort.equals("asc")) {
                array = JSONArraySortUtil.sortAesc(array, type_day + "_count", "double");
            } else {
                array = JSONArraySortUtil.sortDesc(array, type_day + "_count", "double");
            }

            JSONObject result = new JSONObject();
            result.put("message", array);
            dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result);
        } catch (Exception e) {
            e.printStackTrace();
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }

    /**
     * 备忘录分析按人员统计
     */
    @Override
    public DataResponse getDataByPerson(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        // Unlike getDataByTeam, this method reads the request data but does not change it.
        JSONObject data = dataRequest.getData();
        String type = data.getString("type");
        String team_id = data.getString("team_id");

        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);

        String type_day = type.split("_")[0];
        String type_sort = type.split("_")[1];

        try {
            JSONObject team_info = new JSONObject();
            JSONObject team_param = new JSONObject();
            team_param.put("team_id", team_id);
            try {
                team_info = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                // If the team service throws, the catch below records a failure, but team_info
                // keeps the empty object created above. The check that follows therefore returns,
                // with the "not find team" message replacing the earlier one.
                if (team_info != null && !team_info.isEmpty()) {
                    team_info = team_info.getJSONObject("message");
                }
            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
                dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("get team error:" + e.getLocalizedMessage());
            }
            // A response without a "message" object also ends here, because getJSONObject then
            // yields null.
            if (team_info == null || team_info.isEmpty()) {
                log.error("not find team form rest:" + team_param);
                dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("not find team form rest:" + team_param);
                return dataResponse;
            }
            // Member ids are read from the team's "members" value by re-parsing its text form. If
            // the key is absent, toString throws and the outer catch reports the failure.
            JSONArray members = JSONArray.parseArray(team_info.get("members").toString());
            DBCollection dbCollection = mongoTemplate.getCollection("def_memorandum");

            JSONArray array = new JSONArray();
            for (int i = 0; i < members.size(); i++) {
                BasicDBObject memorandum_query = new BasicDBObject();
                String item_user_id = members.getString(i);
                // Members whose user record cannot be found are skipped, so the result can have
                // fewer rows than the team has members.
                JSONObject user_info = userRedisUtils.getUser(item_user_id, false);
                if (user_info == null || user_info.isEmpty()) {
                    log.error("not find user form rest:" + item_user_id);
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_name", user_info.getString("user_name"));
                jsonObject.put("user_id", item_user_id);

                // Filtering on both team and user counts only the memoranda a member holds within
                // this team.
                memorandum_query.put("team_id", team_id);
                memorandum_query.put("user_id", item_user_id);
                memorandum_query.put("is_active", "Y");

                //查询备忘录
                BasicDBObject show_key = new BasicDBObject();
                show_key.put("team_id", 1);
                show_key.put("status", 1);
                show_key.put("remind_time", 1);
                DBCursor dbCur = dbCollection.find(memorandum_query, show_key);
                int used_count = 0;
                int overdue_count = 0;

                // Counting follows the same rule as in getDataByTeam: used when status is "0",
                // otherwise overdue when the reminder time compares as earlier than now.
                int all_count = dbCur.count();
                while (dbCur.hasNext()) {
                    DBObject memorandum = dbCur.next();
                    Map<String, String> map = memorandum.toMap();

                    String time = map.get("remind_time");
                    String status = map.get("status");
                    if ("0".equals(status)) {
                        used_count++;
                    } else {
                        // 比较提醒时间是否在当前时间之前
                        if (TimeUtils.compareDateTime(time, current, TimeUtils.DATETIME_FORMAT_DATE)) {
                            overdue_count++;
                        }
                    }
                }
                jsonObject.put("team_id", team_id);
                jsonObject.put("used_count", used_count);
                jsonObject.put("all_count", all_count);
                jsonObject.put("overdue_count", overdue_count);
                array.add(jsonObject);
            }

            // Sorting follows the same "<count>_<direction>" rule as getDataByTeam; for example,
            // "all_asc" sorts ascending on all_count.
            if (type_sort.equals("asc")) {
                array = JSONArraySortUtil.sortAesc(array, type_day + "_count", "double");
            } else {
                array = JSONArraySortUtil.sortDesc(array, type_day + "_count", "double");
            }

            JSONObject result = new JSONObject();
            result.put("message", array);
            dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result);
        } catch (Exception e) {
            e.printStackTrace();
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }
}
