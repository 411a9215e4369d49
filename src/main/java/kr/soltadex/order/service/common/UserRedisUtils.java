/*
 * Supplies user data and commission scale lookups. getUser reads a user by id from Redis, falls
 * back to the user service on a miss and caches the raw response for a day, then unwraps its user
 * object. getScale finds the commission fraction a team member earns on a team product. It
 * resolves the member's grade, through the team leader and the child-team link for team-type
 * commissions or through the team service otherwise. It then reads that grade's scale from the
 * product's commission rule in MongoDB.
 */
package kr.soltadex.order.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.concurrent.TimeUnit;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class UserRedisUtils {

    private static final Logger log = LogManager.getLogger(UserRedisUtils.class);

    @Autowired
    UserAgent userAgent;

    @Autowired
    TeamAgent teamAgent;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    //根据用户主键获取用户信息, 优先读取缓存
    public JSONObject getUser(final String user_id, boolean is_refresh) {
        // A blank user_id returns an empty object without touching Redis or the service. On
        // success the result is the inner user object with id copied from _id; for example, a
        // cached {"user":{"_id":"u1"}} gives {"_id":"u1","id":"u1"}.
        JSONObject user_jo = new JSONObject();
        if (StringUtils.isNull(user_id)) {
            return user_jo;
        }
        JSONObject user_param = new JSONObject();
        user_param.put("user_id", user_id);
        try {
            // The key is query_team_member_info: plus the user id, and the cached value is the
            // whole service response, not the unwrapped user.
            if (redisClient.exists("query_team_member_info:" + user_id)) {
                user_jo = JSONObject.parseObject(redisClient.getValueOps().getValueString("query_team_member_info:" + user_id));
            }

            // Existence is checked again rather than using else. On a miss the service is called,
            // and its full response is stored with a one-day expiry.
            if (!redisClient.exists("query_team_member_info:" + user_id)) {
                user_jo = userAgent.getData(user_param, "/user/info");
                redisClient.getValueOps().setValueStringWithExpire("query_team_member_info:" + user_id, user_jo.toJSONString(), 1L, TimeUnit.DAYS);
            }
        } catch (Exception e) {
            // On a Redis or service failure, a result without a user key is returned as it stands,
            // which may be the empty starting object or whatever had been read.
            log.error("get user error:" + e.getLocalizedMessage(), e);
            // A payload already read is still unwrapped below.
            if (user_jo == null || !user_jo.containsKey("user")) {
                return user_jo;
            }
        }
        // If the response has no user key, getJSONObject yields null and the method returns null.
        if (user_jo != null && !user_jo.isEmpty()) {
            user_jo = user_jo.getJSONObject("user");
        }
        if (user_jo != null) {
            user_jo.put("id", user_jo.getString("_id"));
        }
        return user_jo;
    }

    /**
     * 获取团队会员打款百分比
     *
     * @return
     */
    public double getScale(JSONObject team_product, String team_id) {
        // Returns 0 when no member grade is found, when the rule has no grades, when no grade
        // matches, or when the matched scale is not positive. A missing team_id, commission_type
        // or team_commission_rule_id, a malformed id or a failed rule lookup throws
        // CommonException.
        double scale = 0;
        String user_id = team_product.getString("user_id");
        if (StringUtils.isNull(team_id)) {
            log.error("team_id can not be null");
            throw new CommonException("-1", "团队信息不能为空");
        }
        String commission_type = team_product.getString("commission_type");
        if (StringUtils.isNull(commission_type)) {
            log.error("commission_type can not be null");
            throw new CommonException("-1", "提成类型不能为空");
        }
        String team_commission_rule_id = team_product.getString("team_commission_rule_id");
        if (StringUtils.isNull(team_commission_rule_id)) {
            log.error("team product:" + team_product + " noe set team_commission_rule_id");
            throw new CommonException("-1", "团队商品未设置提成规则");
        }
        DBObject db_object = null;

        String team_member_grade_id = null;

        BasicDBObject db_query = new BasicDBObject();

        BasicDBObject show_key = new BasicDBObject();
        //团队类型的提成处理
        if ("team".equals(commission_type)) {
            // In the team branch, team_id must parse as an ObjectId, and the team's leader id is
            // read from def_team.
            try {
                db_query.put("_id", new ObjectId(team_id));
            } catch (Exception e) {
                log.error("string to objectid(" + team_id + ") error:" + e.getLocalizedMessage(), e);
                throw new CommonException("团队主键有误");
            }
            //查询团队领导人信息
            show_key.put("leader", "1");
            try {
                // A lookup error here is only logged; db_object stays null, and the check below
                // throws.
                db_object = mongoTemplate.getCollection("def_team").findOne(db_query, show_key);
            } catch (Exception e) {
                log.error("get team grade id by:" + db_query + " error:" + e.getLocalizedMessage(), e);
            }
            if (db_object == null) {
                log.error("not find team by:" + db_query);
                throw new CommonException("未获取到团队数据");
            }
            // This overwrites the user_id in the caller's team_product with the leader's id.
            user_id = StringUtils.valueOf(db_object.get("leader"));
            //用领导人信息替换用户主键
            team_product.put("user_id", user_id);

            String to_team_id = team_product.getString("team_id");
            if (StringUtils.isNull(to_team_id)) {
                log.error("team product team id can not be null");
                throw new CommonException("团队商品信息有误");
            }
            // The grade comes from the def_team_child link from team_id to the product's team_id,
            // say from T1 to T2. team_id then becomes T2 for the rest of the method.
            db_query.clear();
            db_query.put("to_team_id", to_team_id);
            db_query.put("from_team_id", team_id);
            show_key.clear();
            show_key.put("team_grade_id", "1");
            try {
                db_object = mongoTemplate.getCollection("def_team_child").findOne(db_query, show_key);
            } catch (Exception e) {
                log.error("search team child by:" + db_query + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("子团队信息有误");
            }

            if (db_object == null) {
                log.error("not find team child by:" + db_query);
                throw new CommonException("子团队信息有误");
            }
            //更新查询团队ID
            team_id = to_team_id;
            team_member_grade_id = StringUtils.valueOf(db_object.get("team_grade_id"));
        }
        // This lookup runs whenever no grade came from the child-team link, which includes every
        // non-team commission type. Without a user id the grade stays empty and 0 is returned.
        if (StringUtils.isNull(team_member_grade_id) && StringUtils.isNotNull(user_id)) {
            //获取用户等级信息
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            team_member_grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");

        }
        if (StringUtils.isNull(team_member_grade_id)) {
            log.error("not find team member grade of team id:" + team_id + " user id:" + user_id);
            return scale;
        }

        //根据商品获取提成规则
        db_query.clear();
        try {
            // The rule id must parse as an ObjectId. The query also requires a grades element with
            // this grade_id, and only the grades field is fetched.
            db_query.put("_id", new ObjectId(team_commission_rule_id));
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队提成主键有误");
        }
        //获取提成规则下当前代理会员的等级设置
        db_query.put("grades", new BasicDBObject("$elemMatch", new BasicDBObject("grade_id", team_member_grade_id)));

        show_key.clear();
        show_key.put("grades", "1");
        try {
            db_object = mongoTemplate.getCollection("def_team_commission_rule").findOne(db_query, show_key);
        } catch (Exception e) {
            log.error("get team member commission rule by:" + db_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("-1", "查询团队提成规则失败");
        }
        if (db_object == null) {
            log.error("not find team member commission rule by:" + db_query);
            throw new CommonException("-1", "未查询到团队提成规则数据");
        }

        // The Mongo document is converted to fastjson through a JSON string round trip so the
        // grades array can be read as JSONObjects.
        JSONObject team_member_commission_rule = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
        if (team_member_commission_rule == null || team_member_commission_rule.isEmpty()) {
            log.error("team member commission rule data is null by:" + db_query);
            return scale;
        }
        JSONObject member_commission = null;
        JSONArray member_commission_array = team_member_commission_rule.getJSONArray("grades");
        if (member_commission_array == null || member_commission_array.isEmpty()) {
            log.error(team_member_commission_rule + " member_commission is null");
            return scale;
        }
        int m_length = member_commission_array.size();
        // The first grades entry whose grade_id matches wins, and its grade_scale passes through
        // NumberUtil.round with 4 places. For example, grades [{g1, 0.15}, {g2, 0.1}] with grade
        // g2 returns 0.1, and a scale of 0 or below returns 0.
        for (int i = 0; i < m_length; i++) {
            member_commission = member_commission_array.getJSONObject(i);
            if (member_commission == null || member_commission.isEmpty()) {
                log.error("member_commission_array:" + member_commission_array + " index:" + i + " data is null");
                continue;
            }
            if (team_member_grade_id.equals(member_commission.getString("grade_id"))) {
                //团队会员可以提成百分比
                scale = member_commission.getDouble("grade_scale");
                scale = NumberUtil.round(scale, 4);
                if (scale <= 0) {
                    log.error("scale is 0");
                    return 0;
                }
                return scale;
            }
        }
        return scale;
    }
}
