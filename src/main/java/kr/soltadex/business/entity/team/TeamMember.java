package kr.soltadex.business.entity.team;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A member of a team, with the member's grade in it.
 */
@Data
@Document(collection = "def_team_member")
public class TeamMember {
    String team_id;
    String user_id;
    /**
     * Matches a grade_id in TeamCommissionRule.grades, which holds that grade's scale.
     */
    String grade_id;
}
