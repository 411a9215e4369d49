package kr.soltadex.business.entity.team;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A commission rule of team products: the scale of each member grade.
 */
@Data
@Document(collection = "def_team_commission_rule")
public class TeamCommissionRule {
    /**
     * {grade_id, grade_scale} of each grade.
     */
    JSONArray grades;
}
