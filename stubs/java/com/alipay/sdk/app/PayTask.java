// Plain stand-in for the Alipay SDK's PayTask, written for this project from its call site
// (PayBottomSheet). No payment is made: payV2 answers unpaid (resultStatus "6001", cancelled by
// the user) unless a test's own call to setAnswersPaid(true) makes it answer paid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static boolean answersPaid = false;

    /** For tests: whether payV2 answers paid (false until a test sets it). */
    public static void setAnswersPaid(boolean paid) {
        answersPaid = paid;
    }

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        HashMap<String, String> result = new HashMap<>();
        if (answersPaid) {
            result.put("resultStatus", "9000");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "cancelled");
        }
        result.put("result", "");
        return result;
    }
}
