/*
 * Provides one constant sample request body in HTML form, with placeholder values for the envelope
 * fields and source fixed to WHALE.
 */
package kr.soltadex.report.swagger;

public final class TeamSummaryNotes {

    /**
     * date_type is the only extra data field, taking All, CurrentDay, CurrentMonth or CurrentYear.
     */
    public static final String PARAM_STRING=
            "测试参数<br>{<br>" +
                    "\"id\": \"string\",<br>" +
                    "\"method\": \"string\",<br>" +
                    "\"sign\": \"string\",<br>" +
                    "\"source\": \"WHALE\",<br>" +
                    "\"timestamp\": \"string\",<br>" +
                    "\"access_key\": \"string\",<br>" +
                    "\"data\": {<br>" +
                    "\"user_id\": \"登陆用户主键\",<br>" +
                    "\"team_id\": \"团队主键\",<br>" +
                    "\"date_type\": \"查询类型，可选值：All[累积]，CurrentDay[当天]，CurrentMonth[当月]，CurrentYear[当年]\"<br>" +
                    "}<br>"+
                    "}";
}
