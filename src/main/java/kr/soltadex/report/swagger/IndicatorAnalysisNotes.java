/*
 * Provides one sample request body as a compile-time constant string, with <br> tags standing in
 * for line breaks when the text is shown as HTML.
 */
package kr.soltadex.report.swagger;

public final class IndicatorAnalysisNotes {

    /**
     * date_type accepts NearSevenDays, NearThirtyDays or NearNinetyDays, and display_type accepts
     * OrderPrice, ProductPrice or JointRate.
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
                    "\"date_type\": \"查询类型，可选值：NearSevenDays[近7天]，NearThirtyDays[近30天]，NearNinetyDays[近90天]\",<br>" +
                    "\"display_type\": \"数据类型，可选值：OrderPrice[客单价]，ProductPrice[件单价]，JointRate[连带率]\"<br>" +
                    "}<br>"+
                    "}";
}
