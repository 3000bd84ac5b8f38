/*
 * Splits the raw payment result on semicolons and keeps the text between the first { and the last
 * } of the resultStatus and result parts; a null input leaves both fields null.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

/**
 * 解析支付宝返回的 resultStatus={9000};memo={..};result={..}
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // For resultStatus={9000};memo={};result={x}, resultStatus becomes 9000 and result becomes
        // x; memo is ignored.
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus=")) {
                resultStatus = getValue(param);
            } else if (param.startsWith("result=")) {
                result = getValue(param);
            }
        }
    }

    private String getValue(String param) {
        return param.substring(param.indexOf("{") + 1, param.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
