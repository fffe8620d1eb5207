/*
 * Decides which start-up pop-up to show on the home screen and runs the VIP-coupon claim flow. A
 * server VIP check either shows the full-screen advert or opens a four-field code dialog. A valid
 * code opens a one-of-N gift list, and confirming a gift posts getFreeVip with the code's channel
 * and gift id. Closing the code dialog can instead claim plain VIP. After a claim, the advert page
 * runs. Closing the advert, or most paths where no advert is shown, lead to a stored-flag and
 * pregnancy-info check. The two static dialog fields are shared across instances so a second
 * coupon dialog is not stacked over an open one.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity;
import com.bririvia.caihongyuer.UI.SharedViews.IosConfirmDialog;
import com.bririvia.caihongyuer.UI.SharedViews.SimpleDialog;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.UI.User.UserProfileSettingsActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeInitialStartCoupons {
    private FragmentActivity activity;
    private AppController appController;
    public static SimpleDialog couponDialog = null;
    public static SimpleDialog couponSelectListDialog = null;

    /**
     * The application object must be an AppController; any other Application class fails the cast
     * with ClassCastException.
     */
    public HomeInitialStartCoupons(FragmentActivity activity) {
        this.activity = activity;
        this.appController = (AppController) this.activity.getApplication();
    }

    /**
     * The helper lambdas are defined before the dialog is shown because the dialog's listeners
     * capture them. The gift-list step is reached only from inside the code dialog's request
     * callback.
     */
    public void showGetVIPCoupon() {
        // A field with no text makes the whole set invalid. An empty array passes, because the
        // loop never runs.
        final Predicate<EditText[]> editTextsValid = editTexts -> {
            for (int i = 0; i < editTexts.length; i++)
                if (editTexts[i].getText().length() == 0) return false;
            return true;
        };

        // Joins the fields in array order, so fields "A", "B", "C", "D" give the code "ABCD";
        // empty fields add nothing.
        final Function<EditText[], String> getCouponCode = editTexts -> {
            StringBuilder builder = new StringBuilder();
            for (EditText item : editTexts) {
                builder.append(item.getText().toString());
            }
            return builder.toString();
        };
        // channelId comes from the checkCode response and is only passed through to the getFreeVip
        // body; giftsArray supplies one row per gift.
        final BiConsumer<JSONArray, Integer> showGiftsList = (giftsArray, channelId) -> {
            SimpleDialog.showDialogForLayout(activity, R.layout.get_vip_coupon_layout_input_code, (dialog, viewDialog) -> {
                couponSelectListDialog = dialog;
                final View confirmButton = viewDialog.findViewById(R.id.get_vip_coupon_button);
                final View listScrollView = viewDialog.findViewById(R.id.sos_server_scroll_view);
                listScrollView.setVisibility(View.VISIBLE);
                viewDialog.findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
                final LinearLayout scrollViewLinearLayout = listScrollView.findViewById(R.id.choose_sos_server_list_item_array);
                scrollViewLinearLayout.removeAllViews();
                final Action getFreeVip;
                // Shared by every row's checkbox listener and by the confirm button. It holds "id"
                // and "title" of the currently checked gift and is empty when nothing is checked.
                // A JSONObject is used so the effectively-final reference can be mutated from the
                // lambdas.
                final JSONObject selectedCoupon = new JSONObject();
                {
                    // getInt throws if "id" is absent, so this action must only run after the
                    // confirm handler's has("id") check. The button is made unclickable once the
                    // request is issued and is re-enabled in both the result and error callbacks.
                    getFreeVip = () -> {
                        JSONObject object = new JSONObject().put("channelId", channelId).put("device", "android").put("promotionGiftId", selectedCoupon.getInt("id"));
                        appController.postJsonTokenUserAction("https://test-api.service.example/common/user/getFreeVip", object, result -> {
                            confirmButton.setClickable(true);
                            // On success, the list dialog is dismissed and its static field
                            // cleared. The VIP day count is refreshed, the chosen gift's title is
                            // shown in a toast, and the advert page follows.
                            if (result.succes) {
                                dialog.dismiss();
                                couponSelectListDialog = null;
                                refreshVipDaysAmount();

                                Toast.makeText(activity, "恭喜您，VIP权益及" + selectedCoupon.getString("title") + "领取成功", Toast.LENGTH_LONG).show();
                                showOldFullAdvertisementPage(activity,appController);
                            } else {
                                System.out.println(result.data);
                                Toast.makeText(activity, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                        }, error -> {
                            error.printStackTrace();
                            confirmButton.setClickable(true);
                            Toast.makeText(activity, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
                        });
                        confirmButton.setClickable(false);
                    };
                }
                final int maxSize = 65, maxHeight = 55;
                // With no gift checked, only a "select at least one" toast is shown. JSON
                // exceptions from building the request body are caught and printed here.
                confirmButton.setOnClickListener(view -> {
                    try {
                        if (selectedCoupon.has("id")) {
                            getFreeVip.run();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.select_atleast_one), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                final LayoutInflater inflater = LayoutInflater.from(activity);
                // Kept so a row's listener can uncheck every other row's checkbox.
                final CheckBox checkBoxes[] = new CheckBox[giftsArray.length()];
                final int couponIconSize = appController.returnPixelFromDPI(maxSize), couponIconHeight = appController.returnPixelFromDPI(maxHeight);
                for (int i = 0; i < giftsArray.length(); i++) {
                    final JSONObject object = giftsArray.getJSONObject(i);
                    final View v = inflater.inflate(R.layout.choose_sos_server_list_item, null);
                    final CheckBox checkBox = v.findViewById(R.id.select_gift_checkbox);
                    checkBoxes[i] = checkBox;
                    // Only the first row shows the badge, which carries the gift count; 3 gifts
                    // give "以下福利3选1". Other rows use INVISIBLE rather than GONE, so the badge's
                    // space is still reserved in their layout.
                    if ((0 + i) == 0) {
                        final String text = "以下福利" + giftsArray.length() + "选1";
                        TextView textView = v.findViewById(R.id.gift_first_item_badge);
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.gift_first_item_badge).setVisibility(View.INVISIBLE);
                    }
                    // A missing title or description shows as empty text. coverImage is read with
                    // getString, so a gift without it throws JSONException and ends row building
                    // at that gift.
                    appController.setTextOnTextView(v, R.id.gift_title, object.optString("title", ""));
                    appController.setTextOnTextView(v, R.id.gift_description, object.optString("description", ""));
                    final ImageView imgView = v.findViewById(R.id.gift_img);
                    appController.imageLoader.downloadCustomURL(object.getString("coverImage").trim(), imgView, couponIconSize, couponIconHeight);

                    // Only one gift can be selected at a time
                    checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                        try {
                            // Checking a row records its id and title, then unchecks the others.
                            // Their listeners fire with b false, but their ids differ from the one
                            // just stored, so the selection survives. Example: A is checked, then
                            // B; the selection becomes B, and A's listener sees A's id is not B's
                            // and removes nothing. Two gifts sharing an id would clear each
                            // other's selection this way.
                            if (b) {
                                selectedCoupon.put("id", object.optInt("id"));
                                selectedCoupon.put("title", object.optString("title"));
                                for (final CheckBox checkBox1 : checkBoxes) {
                                    if (checkBox1 != checkBox) checkBox1.setChecked(false);
                                }
                            } else if (selectedCoupon.has("id") && selectedCoupon.optInt("id") == object.optInt("id")) {
                                selectedCoupon.remove("id");
                                selectedCoupon.remove("title");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    scrollViewLinearLayout.addView(v);
                }
            });
        };
        // The code-entry dialog. Its static field is set first so tryShowingCouponView sees a
        // dialog is open.
        SimpleDialog.showDialogForLayout(activity, R.layout.get_vip_coupon_layout, (dialog, viewDialog) -> {
            couponDialog = dialog;
            final LinearLayout mainLayout = viewDialog.findViewById(R.id.coupon_code_linear_layout);
            final EditText[] editTexts = new EditText[4];
            // Used after a rejected code. After one second, every field is emptied and its tag
            // reset to true, and the first field is highlighted and given the keyboard.
            final Runnable clearEditTextsBeforeInput = () -> {
                try {
                    new Handler().postDelayed(() -> {
                        try {
                            for (final EditText editText : editTexts) {
                                editText.setText("");
                                editText.setTag(true);
                            }
                            final EditText editText = editTexts[0];
                            editText.setBackgroundResource(R.drawable.white_background_cornered_5_gold_outer);
                            appController.showKeyBoardForEditText(editText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 1000);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            };
            // Called once a code is accepted, so no further typing can fire another check while
            // the dialogs switch.
            final Runnable makeEditTextsUnFocusable = () -> {
                for (final EditText editText : editTexts) {
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                }
            };
            // Sends the joined code to checkCode. On success, it opens the gift list with
            // data.gifts and data.channelId, locks the fields, and dismisses this dialog. A
            // rejection shows the server message and clears the fields for a retry. A network
            // error only shows a toast and keeps the typed code.
            final Runnable sendRequestToCheckGift =
                    () -> {
                        try {
                            JSONObject jsonObject = new JSONObject().put("promotionCode", getCouponCode.apply(editTexts));
                            appController.getTokenUserAction("https://test-api.service.example/app/merchant/promotion/channel/checkCode", jsonObject, result -> {
                                if (result.succes && result.data != null) {
                                    showGiftsList.accept(result.data.getJSONObject("data").getJSONArray("gifts"),
                                            result.data.getJSONObject("data").optInt("channelId"));
                                    makeEditTextsUnFocusable.run();
                                    dialog.dismiss();
                                    couponDialog = null;
                                } else {
                                    System.out.println(result.data);
                                    Toast.makeText(activity, result.data.optString("msg", ""), Toast.LENGTH_SHORT).show();
                                    clearEditTextsBeforeInput.run();
                                }
                            }, error -> {
                                error.printStackTrace();
                                Toast.makeText(activity, R.string.failed_to_connect_to_server, Toast.LENGTH_SHORT).show();
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
            final TextView enterCouponCodeText = viewDialog.findViewById(R.id.enter_coupon_code_txt);
            // Moves focus to the next empty field, or checks the code once all fields are filled
            final BiConsumer<EditText, Integer> findNextEditTextToFocus = (editText, index) -> {
                // An empty field is not advanced past; it gets the focused (gold) outline and the
                // keyboard.
                if (editText.getText().length() == 0) {
                    editText.setBackgroundResource(R.drawable.white_background_cornered_5_gold_outer);
                    appController.showKeyBoardForEditText(editText);
                } else {
                    // ViewGroup.getChildAt returns null past the last child, so this tests whether
                    // any field follows. The scan then looks for the first empty field after the
                    // current one. Example: fields "1", "", "3", "" and typing in index 2 moves to
                    // index 3. When index 3 is filled, nothing empty follows, the all-filled test
                    // fails because index 1 is empty, and the keyboard is hidden without a
                    // request.
                    if (mainLayout.getChildAt(index + 1) != null) {
                        editText.setBackgroundResource(R.drawable.white_background_cornered_5_yellow_outer);
                        EditText nextEditText = null;
                        for (int i = index + 1; i < mainLayout.getChildCount(); i++) {
                            EditText tempEditText = (EditText) mainLayout.getChildAt(i);
                            if (tempEditText == null) break;
                            else if (tempEditText.getText().length() == 0) {
                                nextEditText = tempEditText;
                                break;
                            }
                        }
                        // No empty field remains after this one. The request is sent only if every
                        // field is filled, and focus then moves to the label so no field keeps the
                        // keyboard.
                        if (nextEditText == null) {
                            if (editTextsValid.test(editTexts)) {
                                sendRequestToCheckGift.run();
                            }
                            editText.setBackgroundResource(R.drawable.white_background_cornered_5_yellow_outer);
                            enterCouponCodeText.requestFocus();
                            appController.hideKeyBoardForEditText(editText);
                        } else {
                            nextEditText.setBackgroundResource(R.drawable.white_background_cornered_5_gold_outer);
                            appController.showKeyBoardForEditText(nextEditText);
                        }
                    } else {
                        // The last field was filled, so the same final check runs as when no later
                        // empty field is found.
                        if (editTextsValid.test(editTexts)) {
                            sendRequestToCheckGift.run();
                        }
                        editText.setBackgroundResource(R.drawable.white_background_cornered_5_yellow_outer);
                        enterCouponCodeText.requestFocus();
                        appController.hideKeyBoardForEditText(editText);
                    }
                }
            };
            final View enterCouponlayout = viewDialog.findViewById(R.id.enter_coupon_layout);
            // Tapping the entry area restarts from field 0. If field 0 is empty it takes focus;
            // otherwise the usual advance-or-submit logic runs from there.
            enterCouponlayout.setOnClickListener(view -> {
                try {
                    findNextEditTextToFocus.accept((EditText) mainLayout.getChildAt(0), 0);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
            {
                final View closeDialog = viewDialog.findViewById(R.id.close_dialog);
                // Hides the keyboard of whichever field holds focus, then asks for confirmation.
                // One callback goes back to field 0 after 500 ms; the other runs getFreeVip
                // without a code.
                closeDialog.setOnClickListener(view -> {
                    try {
                        for (EditText editText : editTexts) {
                            if (editText.isFocused()) {
                                appController.hideKeyBoardForEditText(editText);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            return;
                        }
                    }
                    try {

                        // Claims plain VIP with only the device in the body. Any server response
                        // dismisses the code dialog and clears its static field, whether or not
                        // the claim succeeded. A network error leaves the dialog open and
                        // re-enables the close button.
                        final Action getFreeVip = () -> {
                            JSONObject object = new JSONObject().put("device", "android");
                            appController.postJsonTokenUserAction("https://test-api.service.example/common/user/getFreeVip", object,
                                    result -> {
                                        closeDialog.setClickable(true);
                                        dialog.dismiss();
                                        couponDialog = null;
                                        if (result.succes) {
                                            Toast.makeText(activity, "恭喜您，VIP领取成功", Toast.LENGTH_LONG).show();
                                            refreshVipDaysAmount();
                                            showOldFullAdvertisementPage(activity,appController);
                                        } else {
                                            System.out.println(result.data);
                                            Toast.makeText(activity, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                                        }
                                    }, error -> {
                                        error.printStackTrace();
                                        Toast.makeText(activity, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
                                        closeDialog.setClickable(true);
                                    });
                        };
                        IosConfirmDialog.showDialog(activity, false, null, "输入福利码可领取更多新手福利，是否确认只领取vip权益？",
                                "输码领更多", "只领取vip",
                                () -> {
                                    new Handler().postDelayed(() -> {
                                        try {
                                            findNextEditTextToFocus.accept((EditText) mainLayout.getChildAt(0), 0);
                                        } catch (Exception e) {
                                            try {
                                                e.printStackTrace();
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                    }, 500);
                                    return;
                                }, getFreeVip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
            }
            // Key events can arrive more than once; handle each event time only once
            final HashSet<Long> hashSet = new HashSet<>();
            for (int i = 0; i < mainLayout.getChildCount(); i++) {
                if (mainLayout.getChildAt(i) instanceof EditText) {
                    EditText editText = (EditText) mainLayout.getChildAt(i);
                    editText.setTag(true);
                    // Returning true for ACTION_DOWN consumes the press, so a direct tap does not
                    // reach the EditText's own touch handling. Focus is moved only by this class's
                    // code.
                    editText.setOnTouchListener((view, motionEvent) -> {
                        return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
                    });
                    editTexts[i] = editText;
                    final int index = i;
                    // The focused field gets the gold outline and others the yellow one.
                    // Refocusing a field that holds one character clears it for retyping. The
                    // clear also fires afterTextChanged with empty text, which sets the tag back
                    // to true.
                    editText.setOnFocusChangeListener((view, hasFocus) -> {
                        editText.setBackgroundResource(hasFocus ? R.drawable.white_background_cornered_5_gold_outer : R.drawable.white_background_cornered_5_yellow_outer);
                        if (hasFocus) {
                            if (editText.getText().length() == 1) {
                                editText.setText("");
                                editText.setTag(true);
                            }
                        }
                    });
                    // Event times already seen are ignored, so the same event is handled at most
                    // once. The set keeps growing for as long as the dialog's fields exist.
                    editText.setOnKeyListener((v, keyCode, event) -> {
                        if (hashSet.contains(event.getEventTime())) return false;
                        else hashSet.add(event.getEventTime());
                        // A DEL on a filled field (tag false) is left to the default handler,
                        // which deletes the character and, through afterTextChanged, sets the tag
                        // to true. A DEL on an empty field at index > 0 moves focus to the
                        // previous field. That field's focus listener then clears its single
                        // character. Example: "1", "2", "" with index 2 focused; DEL focuses index
                        // 1 and empties it.
                        if (keyCode == KeyEvent.KEYCODE_DEL && (boolean) editText.getTag()) {
                            if (editText.getText().length() == 0 && index > 0) {
                                try {
                                    EditText nextEditText = ((EditText) mainLayout.getChildAt(index - 1));
                                    nextEditText.setBackgroundResource(R.drawable.white_background_cornered_5_gold_outer);
                                    nextEditText.requestFocus();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        // Returning false lets the EditText still process the key itself.
                        return false;
                    });
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Any input marks the field non-empty and advances or submits at once,
                            // so each field is treated as holding one character.
                            if (editable.length() > 0) {
                                editText.setTag(false);
                                try {
                                    findNextEditTextToFocus.accept(editText, index);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                editText.setTag(true);
                            }
                        }
                    });
                }
            }

        });
    }


    /**
     * Sends the stored coordinates with empty address fields; a failed response is only printed.
     * While either coordinate is still null, it reposts itself every 5 seconds on the calling
     * thread's Looper, with no limit on attempts.
     */
    public void saveLoc() {
        try {
            if (AppController.LOCATION_LATITUDE != null && AppController.LOCATION_LONGITUDE != null) {
                JSONObject object =
                        new JSONObject().put("longitude", AppController.LOCATION_LONGITUDE)
                                .put("latitude", AppController.LOCATION_LATITUDE)
                                .put("province", "").put("city", "").put("district", "")
                                .put("street", "");
                appController.postJsonTokenUserAction("https://test-api.service.example/common/user/saveLoc", object,
                        result -> {
                            if (!result.succes) {
                                System.out.println(result.data);
                            }
                        }, error -> {
                            error.printStackTrace();
                        });
            } else {
                System.out.println("No GPS trying again later");
                new Handler().postDelayed(this::saveLoc, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets vipDaysRemain to 360 at once, so code reading it before the reply sees a VIP value. A
     * successful reply overwrites it with daysRemain, or with null when the user is not VIP. A
     * failed or unreachable request leaves it at 360.
     */
    private void refreshVipDaysAmount() {
        AppController.vipDaysRemain = 360;
        try {
            appController.getTokenUserAction("https://test-api.service.example/common/user/checkVip", new JSONObject(), result -> {
                if (result.succes) {
                    if (result.data.getJSONObject("data").getBoolean("vip")) {
                        AppController.vipDaysRemain = result.data.getJSONObject("data").optInt("daysRemain");
                    } else {
                        AppController.vipDaysRemain = null;
                    }
                } else {
                    System.out.println(result.data);
                    Toast.makeText(activity, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, error -> {
                error.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears vipDaysRemain, then asks the server for VIP status. A VIP user records the days left
     * and goes straight to the advert page. A non-VIP user gets the code dialog only when neither
     * coupon dialog is already open; otherwise nothing is shown. Each branch builds a fresh
     * instance bound to the given activity.
     */
    private static void tryShowingCouponView(final FragmentActivity activity, final AppController appController) {
        try {
            AppController.vipDaysRemain = null;
            appController.getTokenUserAction("https://test-api.service.example/common/user/checkVip", new JSONObject(), result -> {
                if (result.succes) {
                    if (result.data.getJSONObject("data").getBoolean("vip")) {
                        AppController.vipDaysRemain = result.data.getJSONObject("data").optInt("daysRemain");
                        new HomeInitialStartCoupons(activity).showOldFullAdvertisementPage(activity, appController);
                    } else if (couponDialog == null && couponSelectListDialog == null) {
                        new HomeInitialStartCoupons(activity).showGetVIPCoupon();
                    }
                } else {
                    System.out.println(result.data);
                    Toast.makeText(activity, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, error -> {
                error.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The try here only covers starting the request; exceptions thrown later inside its callbacks
     * are not caught by it.
     */
    public static void startShowingHomePagesPopUpViews(FragmentActivity activity, AppController appController) {
        try {
            tryShowingCouponView(activity, appController);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the full-screen advert setting and, when isShow is true, fills the home screen's
     * advert overlay. A non-success reply, isShow false, a skipped coupon advert, a failed image
     * download and the close button all go on to checkIfShouldShowBabyCouponLayout. A network
     * error on this first request only prints the stack trace.
     */
    private void showOldFullAdvertisementPage(
            final FragmentActivity activity,
            final AppController appController) {
        try {
            appController.getTokenUserAction("https://test-api.service.example/serve/product/product/activity/getFullScreenAdv",
                    new JSONObject(), result -> {
                        if (result.succes) {
                            System.out.println(result.data);
                            if (result.data.getJSONObject("data").optBoolean("isShow")) {
                                final View homePageAdvertisementView = activity.findViewById(R.id.homePageAdvertisementView);
                                // An empty listener still makes the overlay clickable, so taps on
                                // it are consumed instead of reaching the views underneath.
                                homePageAdvertisementView.setOnClickListener(view -> {
                                });
                                final JSONObject jsonObject = result.data.getJSONObject("data").getJSONObject("productActivity");
                                final int contentType = jsonObject.getInt("contentType");
                                // Sizes the image to 300 dp wide with wrapped height, wires the
                                // close button and starts the cover download. The overlay becomes
                                // visible only after the image arrives. The download's failure
                                // action skips the advert and moves on to the next check.
                                final Runnable setImageViewSettings = () -> {
                                    final ImageView imageView = homePageAdvertisementView.findViewById(R.id.homePageAdvertisementImageView);
                                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                                    layoutParams.setMargins(0, 0, 0, 0);
                                    layoutParams.width = appController.returnPixelFromDPI(300);
                                    layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                    imageView.setLayoutParams(layoutParams);
                                    homePageAdvertisementView.findViewById(R.id.homePageAdvertisementImageViewClose).setOnClickListener(view -> {
                                        homePageAdvertisementView.setVisibility(View.GONE);
                                        checkIfShouldShowBabyCouponLayout();
                                    });
                                    appController.imageLoader.downloadImageBytes(jsonObject.optString("coverUrl"), bytes -> {
                                        // decodeByteArray returns null for bytes it cannot decode;
                                        // the overlay is then shown with an empty image.
                                        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        // setImageBitmap and the visibility change must run on the
                                        // UI thread, so they are posted there from the download
                                        // callback.
                                        activity.runOnUiThread(() -> {
                                            imageView.setImageBitmap(bitmap);
                                            homePageAdvertisementView.setVisibility(View.VISIBLE);
                                        });
                                    }, new Action() {
                                        @Override
                                        public void run() {
                                            checkIfShouldShowBabyCouponLayout();
                                        }
                                    });
                                    imageView.setOnClickListener(view -> {
                                        try {
                                            if (contentType == 2) {
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("productId", Integer.parseInt(jsonObject.opt("content").toString()));
                                                appController.openActivity(activity, ProductDetailsActivity.class, bundle);
                                            } else if (contentType == 6) {
                                                appController.tryMessagingCompany(activity, imageView);
                                            } else if (contentType == 5) {
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("open_tab", 2);
                                                appController.openActivity(activity, UserCouponActivity.class, bundle);
                                            } else if (contentType == 7) {
                                                try {
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.opt("content").toString())));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(activity, "打开app失败，请稍后重试", Toast.LENGTH_LONG).show();
                                                }
                                            } else if (contentType == 8) {
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("productMirrorId", Integer.parseInt(jsonObject.opt("content").toString()));
                                                appController.openActivity(activity, VaccineProductDetailsActivity.class, bundle);
                                            } else if (contentType == 9 || contentType == 10) {
                                                appController.postJsonTokenUserAction("https://test-api.service.example/serve/product/coupon/record/getCoupon",
                                                        new JSONObject().put("couponId",
                                                                jsonObject.opt("content")),
                                                        result1 -> {
                                                            // For type 10, coupon details are fetched and the
                                                            // coupon screen opened whether or not the claim
                                                            // succeeded; data.couponInfo must be present in the
                                                            // detail reply.
                                                            if (contentType == 10) {
                                                                appController.getTokenUserAction("https://test-api.service.example/serve/product/coupon/couponDetail",
                                                                        new JSONObject().put("id", jsonObject.opt("content")),
                                                                        result2 -> {
                                                                            final JSONObject couponInfo = result2.data.getJSONObject("data").getJSONObject("couponInfo");
                                                                            UserCouponActivity.openCouponClickActivity(appController, activity, couponInfo);
                                                                        }, error -> {
                                                                            error.printStackTrace();
                                                                            appController.onUniversalError(error, null);
                                                                        });
                                                            } else {
                                                                // For type 9, the result is reported only by toast:
                                                                // a fixed success text, or the server's "msg" on
                                                                // failure.
                                                                Toast.makeText(activity, result1.succes ? "优惠券领取成功，可前往【我的优惠券】中查看及使用" : result1.data.optString("msg"), Toast.LENGTH_LONG).show();
                                                            }
                                                        }, error -> {
                                                            error.printStackTrace();
                                                            appController.onUniversalError(error, null);
                                                        });
                                            }
                                            homePageAdvertisementView.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                };
                                // Coupon ads are only shown to users without vaccine orders
                                if (contentType == 9 || contentType == 10) {
                                    // Coupon adverts ask for the user's vaccine order count first.
                                    // A count above 0, a failed reply or a network error skips the
                                    // advert and moves on. A count of 0 shows it.
                                    appController.getTokenUserAction("https://test-api.service.example/serve/order/ec/selfUserVaccineOrderCount", new JSONObject(),
                                            result1 -> {
                                                if (result1.succes) {
                                                    if (result1.data.getJSONObject("data").getInt("vacOrderCount") > 0) {
                                                        checkIfShouldShowBabyCouponLayout();
                                                    } else {
                                                        setImageViewSettings.run();
                                                    }
                                                } else {
                                                    checkIfShouldShowBabyCouponLayout();
                                                }
                                            }, error -> {
                                                error.printStackTrace();
                                                checkIfShouldShowBabyCouponLayout();
                                            });

                                } else setImageViewSettings.run();
                            } else checkIfShouldShowBabyCouponLayout();
                        } else {
                            System.out.println(result.data);
                            Toast.makeText(activity, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                            checkIfShouldShowBabyCouponLayout();
                        }
                    }, error -> {
                        error.printStackTrace();
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value emitted for the stored flag is ignored by the empty onNext. The pregnancy-info
     * request is made only in the completion callback, so a stream that errors never sends it. A
     * reply whose hasPregnancyInfo is false or missing opens the profile settings screen;
     * optBoolean treats a missing key as false.
     */
    private void checkIfShouldShowBabyCouponLayout() {
        final Consumer<Boolean> onNext =
                bool -> {
                };
        final Consumer<Throwable> onError =
                throwable -> {
                    throwable.printStackTrace();
                };

        appController.appDataStore.getBooleanFromSharedPreferences("checkIfShouldShowBabyCouponLayout")
                .subscribe(onNext, onError, () -> {
                    appController.getTokenUserAction("https://test-api.service.example/common/user/userDepthInfo/checkPregnancyInfo", new JSONObject(),
                            result -> {
                                try {
                                    final boolean pilimhasPregnancyInfoAdded = (result.data.getJSONObject("data").optBoolean("hasPregnancyInfo"));
                                    if (!pilimhasPregnancyInfoAdded) {
                                        appController.openActivity(activity, UserProfileSettingsActivity.class);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, error -> {
                                error.printStackTrace();
                            });
                });
    }

}
