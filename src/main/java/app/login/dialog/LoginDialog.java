/*
 * Builds and drives a modal login dialog. The constructor inflates the layout, fills the welcome,
 * agreement and children's-privacy texts with bold clickable spans, and wires the login button,
 * cancel button, code-login view and login-type radio group. Both login handlers first write
 * MainApp.settings.sessionKey, then branch on the checked radio button to start an activity, a
 * network task or another dialog, and close this dialog only when a branch ran. The reLogin flag
 * lifts the agreement requirement, hides the checkbox and stops cancel from exiting the app. Each
 * LinkSpan fetches a document by id through WordUploadTask and shows it in its own dialog when the
 * reply checks out.
 */
package app.login.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.aliapi.Alifind;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.ViewUtils;
import app.res.styleable.ApiUtil;
import app.consent.KidsDialog;
import app.consent.LicenseDialog;
import app.consent.PolicyDialog;
import app.consent.WordUploadTask;
import shared.ui.dialogs.wechat.WechatAuthDialog;

public class LoginDialog {
    /**
     * Created with the DialogTools style in the constructor, but its window only receives rootView
     * when show() runs.
     */
    public final Dialog dialog;
    public final View rootView;
    /**
     * Its checked id picks the login route in both click handlers; with nothing checked they show
     * a toast and leave the dialog open.
     */
    public final RadioGroup loginTypeGroup;
    /**
     * Stays hidden until the WX radio button is checked; see the listener on loginTypeGroup.
     */
    public final TextView codeLoginView;
    /**
     * Also read by LinkSpan and its reply callbacks to show toasts and to build the document
     * dialogs.
     */
    public Context context;

    /**
     * _error is shown unchanged in tvInfo. reLogin true skips the agreement check, hides the
     * checkbox and makes cancel only close the dialog.
     */
    @SuppressLint("InflateParams")
    public LoginDialog(final Context _context, String _error, final boolean reLogin) {
        this.context = _context;
        dialog = new Dialog(context, R.style.DialogTools);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's own layout params are dropped; show() sets the
        // window size explicitly instead.
        rootView = inflater.inflate(R.layout.dialog_login, null);

        loginTypeGroup = rootView.findViewById(R.id.rgLogintype);
        final CheckBox agreeBox = rootView.findViewById(R.id.cbAgree);

        TextView welcome = rootView.findViewById(R.id.tvWelcome);
        welcome.setText(ViewUtils.newBuilder("欢迎使用").append(context.getString(R.string.app_name)).append("。").toString());
        TextView policyInfo = rootView.findViewById(R.id.tvPolicy);
        policyInfo.getPaint().setAntiAlias(true);
        SpannableString ss = new SpannableString("您可以阅读完整版用户协议和隐私政策。");
        // Span ends are exclusive: 8–12 covers 用户协议 and 13–17 covers 隐私政策. If the sentence is
        // edited, both pairs must be recomputed or the bold and link ranges will drift.
        ss.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkSpan(1) loads the license text and LinkSpan(2) the policy text, matching the
        // branches in LinkSpan.onClick.
        ss.setSpan(new LinkSpan(1), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new LinkSpan(2), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyInfo.setText(ss);
        // ClickableSpan clicks are only delivered when LinkMovementMethod is set.
        policyInfo.setMovementMethod(LinkMovementMethod.getInstance());
        //去掉点击后的背景
        policyInfo.setHighlightColor(context.getResources().getColor(android.R.color.transparent));


        TextView kidsInfo = rootView.findViewById(R.id.tvKids);
        kidsInfo.getPaint().setAntiAlias(true);
        SpannableString ss3 = new SpannableString("更多儿童信息保护的内容，详见儿童隐私保护指引。");
        // 14–22 covers 儿童隐私保护指引, the eight characters before the final full stop.
        ss3.setSpan(new StyleSpan(Typeface.BOLD), 14, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss3.setSpan(new LinkSpan(3), 14, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        kidsInfo.setText(ss3);
        kidsInfo.setMovementMethod(LinkMovementMethod.getInstance());
        //去掉点击后的背景
        kidsInfo.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        rootView.findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
            // The box must be ticked unless reLogin is set. The session key is written before the
            // login type is checked, so it changes even when the "choose a login method" toast
            // follows.
            @Override
            public void onClick(View v) {
                if (reLogin || agreeBox.isChecked()) {
                    if (reLogin) {
                        // The prefix depends on reLogin, and ApiUtil.randomString(8) appends eight
                        // characters.
                        MainApp.settings.sessionKey = "ReLogin" + ApiUtil.randomString(8);
                    } else {
                        MainApp.settings.sessionKey = "FakeLogin" + ApiUtil.randomString(8);
                    }
                    // The cast requires _context to be an Activity; results come back to its
                    // onActivityResult with request code 12 for WX or 13 for ALI.
                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        Intent wx = new Intent(_context, WXEntryActivity.class);
                        ((Activity) _context).startActivityForResult(wx, 12);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        Intent ali = new Intent(_context, Alifind.class);
                        ((Activity) _context).startActivityForResult(ali, 13);
                    } else {
                        Toast.makeText(_context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        // Returning here keeps the dialog open so the user can still pick a login
                        // type.
                        return;
                    }
                    // Reached only after a route has started.
                    if (dialog.isShowing()) dialog.dismiss();
                } else {
                    Toast.makeText(LoginDialog.this.context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button cancelButton = rootView.findViewById(R.id.btCancel);
        cancelButton.setText("取消");
        // Always closes the dialog; what happens next depends on reLogin.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
                if (!reLogin) {
                    // On a first login, cancelling ends the app through MainApp.exitApp(); on
                    // reLogin only the dialog closes.
                    MainApp.exitApp();
                }
            }
        });

        TextView info = rootView.findViewById(R.id.tvInfo);
        info.setText(_error);

        codeLoginView = rootView.findViewById(R.id.tvCodeLogin);
        // Starts invisible because no login type is checked yet.
        codeLoginView.setVisibility(View.INVISIBLE);
        codeLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same gating and session-key rule as btLogin.
                if (reLogin || agreeBox.isChecked()) {
                    if (reLogin) {
                        MainApp.settings.sessionKey = "ReLogin" + ApiUtil.randomString(8);
                    } else {
                        MainApp.settings.sessionKey = "FakeLogin" + ApiUtil.randomString(8);
                    }
                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        // The cast requires _context to implement WordUploadTask.TaskCallback; the
                        // reply is delivered there, not to this dialog.
                        WordUploadTask wxQUerytask = new WordUploadTask((WordUploadTask.TaskCallback) _context);
                        int funcid = 95;
                        HashMap<String, String> params = new HashMap<>();
                        // funcid is sent as a string, so 95 becomes "95", and the same map is then
                        // passed to addCommonParams.
                        params.put("funcid", String.valueOf(funcid));
                        wxQUerytask.addCommonParams(params);
                        // Mode and URL must be set before executeOnExecutor, which starts the task
                        // on WordUploadTask.THREAD_POOL with an empty argument array.
                        wxQUerytask.requestMode = 1;
                        wxQUerytask.requestUrl = "https://app.example/v3/WXpay/qrcode";
                        wxQUerytask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        // This branch shows a WechatAuthDialog built with null for every argument
                        // except the context.
                        WechatAuthDialog aliLogin = new WechatAuthDialog(_context, null, null, null, null);
                        aliLogin.show();
                    } else {
                        Toast.makeText(_context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (dialog.isShowing()) dialog.dismiss();
                } else {
                    Toast.makeText(context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
                // when the type changes.
                if (checkedId == R.id.rbWX) {
                    codeLoginView.setVisibility(View.VISIBLE);
                } else {
                    codeLoginView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The checkbox is removed from the layout on reLogin because the handlers never read it in
        // that case.
        if (reLogin) {
            agreeBox.setVisibility(View.GONE);
        } else {
            agreeBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called after construction, since all window setup happens here; nothing appears if
     * getWindow() returns null.
     */
    public void show() {
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setContentView(rootView);
                // The width is 90% of MainApp.readCount, truncated (for example, 1080 gives 972),
                // and the height wraps the content.
                dialog.getWindow().setLayout((int) (MainApp.readCount * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Back presses and outside taps do not close the dialog, so only the login,
                // code-login and cancel handlers dismiss it.
                dialog.setCancelable(false);
                dialog.getWindow().setDimAmount(0.7f);
                dialog.show();
            }
        }
    }

    /**
     * 在这里定义可点击的文本
     */
    public class LinkSpan extends ClickableSpan {
        /**
         * Set to 1, 2 or 3 by the constructor; any other value makes onClick return without a
         * request.
         */
        public final int linkType;

        public LinkSpan(int linkType) {
            this.linkType = linkType;
        }

        /**
         * Maps linkType to a request id and a reply callback, then requests the document. The
         * three callbacks differ only in the id they expect and the dialog they open.
         */
        @Override
        public void onClick(View widget) {
            //widget即为你上面设置点击的TextView
            WordUploadTask task = null;
            int funcId;
            if (linkType == 1) {
                // The reply must echo 102 back before LicenseDialog is shown.
                funcId = 102;
                task = new WordUploadTask(new WordUploadTask.TaskCallback() {
                    @Override
                    public void onStart(String Msg) {
                    }

                    @Override
                    public void onProgress(String Msg, int ProgressPosition1, int ProgressPosition2) {
                    }

                    @Override
                    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder rh) {
                        // An empty or null body stops here with a toast.
                        if (TextUtils.isEmpty(rh.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                        } else {
                            JSONArray jsonArray = null;
                            try {
                                // Unparseable JSON shows a toast and stops.
                                jsonArray = new JSONArray(rh.body);
                            } catch (JSONException e) {
                                Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }
                            // The reply is read as a positional array: 0 is the error code (a
                            // missing one gives -1, which counts as failure), 1 the message, 2 the
                            // echoed text id and 4 an array whose first string is the document.
                            // For example, [0,"ok",102,x,["…"]] opens LicenseDialog with "…".
                            int errorCode = jsonArray.optInt(0, -1);
                            String errorMsg = jsonArray.optString(1, "");
                            if (errorCode != 0) {
                                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                            } else {
                                int text_id = jsonArray.optInt(2, 0);
                                // Fills rh.message from element 1 only when the message is empty.
                                if (rh.message.equals("")) {
                                    rh.message = errorMsg;
                                }
                                JSONArray results = jsonArray.optJSONArray(4);
                                // A mismatched id or a missing results array shows nothing and
                                // gives no toast.
                                if (text_id == 102 && results != null) {
                                    String protocolText = results.optString(0, "");
                                    LicenseDialog licenseDialog = new LicenseDialog(context, protocolText);
                                    licenseDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled2(String Msg) {
                    }
                });
            } else if (linkType == 2) {
                // The policy branch expects 101 to be echoed back and opens PolicyDialog.
                funcId = 101;
                task = new WordUploadTask(new WordUploadTask.TaskCallback() {
                    @Override
                    public void onStart(String Msg) {
                    }

                    @Override
                    public void onProgress(String Msg, int ProgressPosition1, int ProgressPosition2) {
                    }

                    @Override
                    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder rh) {
                        if (TextUtils.isEmpty(rh.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                        } else {
                            JSONArray jsonArray = null;
                            try {
                                jsonArray = new JSONArray(rh.body);
                            } catch (JSONException e) {
                                Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }
                            int errorCode = jsonArray.optInt(0, -1);
                            String errorMsg = jsonArray.optString(1, "");
                            if (errorCode != 0) {
                                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                            } else {
                                int text_id = jsonArray.optInt(2, 0);
                                if (rh.message.equals("")) {
                                    rh.message = errorMsg;
                                }
                                JSONArray results = jsonArray.optJSONArray(4);
                                // Only a reply carrying 101 and a results array opens
                                // PolicyDialog.
                                if (text_id == 101 && results != null) {
                                    String protocolText = results.optString(0, "");
                                    PolicyDialog policyDialog = new PolicyDialog(context, protocolText);
                                    policyDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled2(String Msg) {
                    }
                });
            } else if (linkType == 3) {
                // The children's-privacy branch expects 108 to be echoed back and opens
                // KidsDialog.
                funcId = 108;
                task = new WordUploadTask(new WordUploadTask.TaskCallback() {
                    @Override
                    public void onStart(String Msg) {
                    }

                    @Override
                    public void onProgress(String Msg, int ProgressPosition1, int ProgressPosition2) {
                    }

                    @Override
                    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder rh) {
                        if (TextUtils.isEmpty(rh.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                        } else {
                            JSONArray jsonArray = null;
                            try {
                                jsonArray = new JSONArray(rh.body);
                            } catch (JSONException e) {
                                Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }
                            int errorCode = jsonArray.optInt(0, -1);
                            String errorMsg = jsonArray.optString(1, "");
                            if (errorCode != 0) {
                                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                            } else {
                                int text_id = jsonArray.optInt(2, 0);
                                if (rh.message.equals("")) {
                                    rh.message = errorMsg;
                                }
                                JSONArray results = jsonArray.optJSONArray(4);
                                // Only a reply carrying 108 and a results array opens KidsDialog.
                                if (text_id == 108 && results != null) {
                                    String protocolText = results.optString(0, "");
                                    KidsDialog kidsDialog = new KidsDialog(context, protocolText);
                                    kidsDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled2(String Msg) {
                    }
                });
            } else {
                // This return is needed because task would still be null below.
                return;
            }
            // funcId goes through Integer and back to a string, so 101 is sent as "101".
            int intId = Integer.valueOf(funcId);
            // The file-name resource follows linkType: 2 uses policy_file, 1 uses license_file and
            // 3 uses kids_file.
            String strId = (linkType == 2) ? context.getString(R.string.policy_file) :
                    (linkType == 1) ? context.getString(R.string.license_file) :
                            context.getString(R.string.kids_file);
            // The matching callback set above handles the reply to this request.
            task.requestHtml(String.valueOf(intId), strId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The default link styling is applied first, then the color is replaced with colorLink
            // and the underline is forced on.
            super.updateDrawState(ds);
            ds.setColor(context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }
}
