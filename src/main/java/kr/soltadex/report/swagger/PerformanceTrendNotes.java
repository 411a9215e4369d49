/*
 * Keeps two versions of a sample request body side by side as constants, so a caller picks
 * PARAM_STRING or PARAM_STRING_V2 by name. Both share the same envelope of id, method, sign,
 * source, timestamp and access_key.
 */
package kr.soltadex.report.swagger;

public final class PerformanceTrendNotes {

    /**
     * date_type here offers NearTwoMonth, NearSixMonth or NearTwoYear, and the body carries no
     * explicit dates.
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
                "\"date_type\": \"查询类型，可选值：NearTwoMonth[近2月]/NearSixMonth[近6月]/NearTwoYear[近2年]\"<br>" +
            "}<br>"+
            "}";

    /**
     * V2 drops NearTwoMonth and adds a custom date_type. It shows begin_date and end_date with
     * sample dates instead of "string" placeholders.
     */
    public static final String PARAM_STRING_V2=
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
                    "\"date_type\": \"查询类型，可选值：NearSixMonth[近6月]/NearTwoYear[近2年]/custom[自定义]\",<br>" +
                    "\"begin_date\":\"2018-01-01\",<br>" +
                    "\"end_date\":\"2018-09-01\",<br>" +
                    "}<br>"+
                    "}";
}
