package app.core.base.feature;

import java.util.Map;

/**
 * What AuthTask.authV2 answers, read as Alifind needs it: resultStatus ("9000" when Alipay finished the
 * authorisation), resultData (the "result" text, k=v pairs joined by '&amp;') and resultCode (its result_code,
 * "200" when the account was authorised). removeBrackets strips the quotes or braces a value may be wrapped in.
 */
public class AuthResult {
    public String resultStatus;
    public String resultData;
    public String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        resultData = rawResult.get("result");
        if (resultData == null) {
            return;
        }
        for (String pair : resultData.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                if (removeBrackets) {
                    resultCode = resultCode.replaceAll("^[\"{]+|[\"}]+$", "");
                }
            }
        }
    }
}
