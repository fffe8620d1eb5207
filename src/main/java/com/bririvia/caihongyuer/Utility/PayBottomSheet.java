/*
 * Shows a payment bottom sheet and routes its outcome through callbacks stored on AppController.
 * show installs onPaySuccess and onPayFailed, which collapse the sheet, wires the exit, dim,
 * Alipay and WeChat buttons, and expands the sheet. The Alipay path asks the server for an order
 * string, runs the Alipay SDK's PayTask on a new thread, and hands the result back through a
 * Handler. Because the callbacks live on the shared AppController, calling show again replaces the
 * callbacks of any earlier sheet.
 */
package com.bririvia.caihongyuer.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bririvia.caihongyuer.R;

import io.reactivex.functions.Predicate;

import java.util.HashMap;
import java.util.Map;

import bririvia.xinqing.caihongyuer.wxapi.WXPayEntryActivity;

import org.json.JSONObject;

public class PayBottomSheet {


    /**
     * The activity's Application must be an AppController, and its layout must contain
     * pay_bottom_sheet and dim_view, because the cast and the view lookups rely on all three.
     * Returns the behaviour so callers can collapse or observe the sheet.
     */
    public static BottomSheetBehavior show(Activity context, String order, Predicate<String> paySuccess, Runnable payFailed) {
        AppController appController = (AppController) context.getApplication();

        View paySheetBottom = context.findViewById(R.id.pay_bottom_sheet);
        BottomSheetBehavior pay_bottom_sheet_behaviour = BottomSheetBehavior.from(paySheetBottom);


        // Success collapses the sheet and returns the caller's predicate result, which callAlipay
        // uses to decide whether to open PaySuccessActivity. Unlike the failure callback, it
        // leaves both callbacks installed.
        appController.onPaySuccess = (result) -> {
            pay_bottom_sheet_behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);

            return paySuccess.test(result);
        };

        // Failure clears both callbacks before reporting, so the exit handler won't run it a
        // second time. If no payFailed was given, a toast is shown instead.
        appController.onPayFailed = () -> {

            pay_bottom_sheet_behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);

            appController.onPaySuccess = null;
            appController.onPayFailed = null;

            if (payFailed == null) {
                Toast.makeText(context, R.string.failed_to_pay, Toast.LENGTH_LONG).show();
            } else {
                payFailed.run();
            }
        };

        View dim_view = context.findViewById(R.id.dim_view);

        // Swallow clicks so they don't reach the dim view behind the sheet
        paySheetBottom.setOnClickListener((v) -> {

        });

        // Exit counts as a failed payment. It runs onPayFailed if that is still installed, then
        // collapses the sheet and clears both callbacks and paidVaccineOrder.
        View exitView = paySheetBottom.findViewById(R.id.exit);
        exitView.setOnClickListener((v) -> {
            if (appController.onPayFailed != null)
                appController.onPayFailed.run();

            pay_bottom_sheet_behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);

            appController.onPaySuccess = null;
            appController.onPayFailed = null;
            appController.paidVaccineOrder = null;
        });

        paySheetBottom.findViewById(R.id.pay_alipay).setOnClickListener((v) -> {
            if (hasAlipayPermissions(context)) {
                // Passes the callbacks installed at click time, so clearing them on AppController
                // later doesn't stop this payment from reporting.
                issueAlipayRequest(appController, context, order, appController.onPaySuccess, appController.onPayFailed);
                pay_bottom_sheet_behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                // Without the permissions no payment starts; the user has to tap again after
                // granting them.
                PayBottomSheet.requestAlipayPermissions(context);
            }
        });

        // Delegates the payment to WXPayEntryActivity, passing the order under "orderNo" with
        // request code 1230. Nothing here handles the result, and a launch error is only printed.
        paySheetBottom.findViewById(R.id.pay_wechat).setOnClickListener((v) -> {
            try {
                Bundle intentData = new Bundle();
                intentData.putString("orderNo", order);
                appController.openActivityForResult(context, WXPayEntryActivity.class, 1230, intentData);
                pay_bottom_sheet_behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Tapping the dimmed background behaves exactly like the exit button.
        dim_view.setOnClickListener((v) -> exitView.callOnClick());

        pay_bottom_sheet_behaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // dim_view is visible only while the sheet is expanded.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dim_view.setVisibility(View.GONE);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    dim_view.setVisibility(View.VISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Dragging is not allowed; snap back to expanded
                    pay_bottom_sheet_behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        pay_bottom_sheet_behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);

        return pay_bottom_sheet_behaviour;
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on its own thread. The Handler is built
     * on the calling thread's Looper, which must exist, and receives the result map there. Only a
     * resultStatus of "9000" counts as success; any other status, or an exception while reading
     * the map, runs payFailed.
     */
    private static void callAlipay(AppController appController, Activity activity, String pay_data, Predicate<String> paySucess, Runnable payFailed) {
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;

                    if (resultMap.get("resultStatus").toString().equals("9000")) {
                        // PaySuccessActivity opens only when the success predicate returns true
                        // for an empty result string.
                        if (paySucess.test("")) {
                            appController.openActivity(activity, PaySuccessActivity.class);
                        }
                    } else {
                        payFailed.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    payFailed.run();
                }
            }
        };

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(pay_data, true);

            Message msg = new Message();
            msg.what = 500;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Posts payChannelId 3, the order number, a fixed body text and an empty detail to the pay
     * endpoint. On a successful response, data.data.orderString is passed to callAlipay. An
     * unsuccessful response or a request error runs payFailed if it is set, and the error path
     * also shows a connection-failure toast. Exceptions while building the request are only
     * printed, and no callback runs.
     */
    private static void issueAlipayRequest(AppController appController, Activity activity, String orderNo, Predicate<String> paySucess, Runnable payFailed) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("payChannelId", 3)
                    .put("orderNo", orderNo)
                    .put("body", "彩虹医生APP支付")
                    .put("detail", "");

            appController.postJsonTokenUserAction(
                    "https://test-api.pay-service.example/common/pay/appAlipay",
                    parameters,
                    (jsonObjectAPIResponseResult -> {
                        if (jsonObjectAPIResponseResult.succes) {

                            callAlipay(
                                    appController,
                                    activity,
                                    jsonObjectAPIResponseResult.data.getJSONObject("data").getString("orderString"),
                                    paySucess,
                                    payFailed);

                        } else {
                            if (payFailed != null)
                                payFailed.run();
                            System.out.println(jsonObjectAPIResponseResult.data);
                        }
                    }), (volleyError -> {
                        if (payFailed != null)
                            payFailed.run();
                        volleyError.printStackTrace();
                        Toast.makeText(activity, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();

                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 23 permissions are granted at install, so nothing is requested. The result of the
     * request arrives in the activity with request code 50.
     */
    public static void requestAlipayPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    50);
        }
    }

    /**
     * Returns true only if both permissions are granted; before API 23 both count as granted.
     */
    public static boolean hasAlipayPermissions(Activity activity) {
        int phoneStatePermission;
        int externalStoragePermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phoneStatePermission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE);

            externalStoragePermission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else {
            phoneStatePermission = PackageManager.PERMISSION_GRANTED;
            externalStoragePermission = PackageManager.PERMISSION_GRANTED;
        }


        if (phoneStatePermission == PackageManager.PERMISSION_GRANTED
                && externalStoragePermission == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

}
