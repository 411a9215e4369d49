/*
 * Holds one sample request body as a constant HTML string; among these notes it is the only one
 * that asks for both a date range and a display type.
 */
package kr.soltadex.report.swagger;

public final class PerformanceRankNotes {

    /**
     * begin_date and end_date follow the yyyy-MM-dd pattern shown in the example, and the text
     * states that a Custom date_type may span at most 31 days.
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
                        "\"date_type\": \"查询类型，可选值：Day[天]/Week[周]/Month[月]/Custom[自定义，时间跨度不能超过31天]\",<br>" +
                        "\"begin_date\": \"开始日期，格式：2018-03-04\",<br>" +
                        "\"end_date\": \"结束时日期，格式：2018-03-04\",<br>" +
                        "\"display_type\": \"数据类型，可选值：TeamChild[子团队],TeamMember[团员],Product[商品]\"<br>" +
                    "}<br>"+
                    "}";
}
