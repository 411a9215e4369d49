/*
 * Offers one sample request body as a compile-time constant, with <br> breaks so the braces and
 * fields render on separate lines in HTML.
 */
package kr.soltadex.report.swagger;

public final class SettlementAnalysisNotes {

    /**
     * Combines the NearTwoMonth, NearSixMonth or NearTwoYear date_type choices with the TeamChild,
     * TeamMember or Product display_type choices.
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
                    "\"date_type\": \"查询类型，可选值：NearTwoMonth[近2月]/NearSixMonth[近6月]/NearTwoYear[近2年]\",<br>" +
                    "\"display_type\": \"数据类型，可选值：TeamChild[子团队],TeamMember[团员],Product[商品]\"<br>" +
                    "}<br>"+
                    "}";
}
