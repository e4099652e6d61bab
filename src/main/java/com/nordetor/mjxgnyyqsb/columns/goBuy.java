/*
 * Shows the purchase screen for the current book and starts payment through WeChat, Alipay or a
 * scan-to-pay screen. onViewCreated sends a book-detail request and wires up the tabs and buttons.
 * Every server reply arrives in onDataReceived, which branches on a request id equal to the funcid
 * each request sent: 5 for details, 7 for order history, 6 for a WeChat order and 10 for an Alipay
 * order. Prices travel as integer cents and are formatted into yuan strings. The bought state is
 * read from MainApp.currentBook.isLoaded both when details arrive and in onResume, which also
 * relabels the scan button. Order history rows become OrderItem objects shown by OrderListAdapter,
 * which downloads missing cover images.
 */
package com.nordetor.mjxgnyyqsb.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.aliapi.Alipayresult;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.qcode.Qcodepay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ViewUtils;
import app.res.styleable.ApiUtil;
import app.feature.BookSelectDialog;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;

//支付购买
public class goBuy extends ImagePreviewFragment {
    /**
     * Assigned in the Alipay reply branch before the payment thread starts, so the thread always
     * posts to a handler bound to the thread that handled the reply.
     */
    public Handler payHandler;
    public TextView bookDetail;
    /**
     * Formatted original price such as "原价：19.99". It is filled when book details arrive and
     * reapplied by onResume, and stays empty until the details arrive.
     */
    public String priceText;
    public TextView oldPrice;
    public Button wxPayButton;
    public Button aliPayButton;
    public Button codePayButton;
    public TableLayout contentTable;
    /**
     * Sale price in integer cents from element 2 of the detail reply, defaulting to 9999 if
     * missing. Both pay buttons send it as the saleprice parameter and the scan screen receives
     * it. It is 0 until the reply arrives.
     */
    public int salePrice;
    /**
     * Shares screen space with buyScrollView; after a tab change exactly one of the two is
     * visible.
     */
    public ListView orderList;
    public ScrollView buyScrollView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        needsRefresh = true;
        // The waiting popup opened by the history tab is dismissed and cleared so it does not stay
        // on screen once the view is gone. The order reply also checks for null before dismissing,
        // so either place can clear it first.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "GoBuy";
        return inflater.inflate(R.layout.fragment_gobuy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "激活使用");

        //获取书的价格信息
        WordUploadTask wordUploadTask = new WordUploadTask(activity);
        HashMap<String, String> Params = ViewUtils.singletonMap("funcid", String.valueOf(5));
        ViewUtils.putIntAndNotify(MainApp.currentBook.curBookIndex, Params, "bookid", wordUploadTask, Params);
        wordUploadTask.requestMode = 1;
        wordUploadTask.requestUrl = "https://app.publisher.example/v3/bookdata/bookdetail";
        // Runs on WordUploadTask's shared THREAD_POOL executor rather than on the caller's thread.
        wordUploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);

        contentTable = rootView.findViewById(R.id.tbContentlist);
        bookDetail = rootView.findViewById(R.id.tvBookDetail);
        buyScrollView = rootView.findViewById(R.id.svBuy);
        orderList = rootView.findViewById(R.id.lvOrderlist);
        // Hidden first so the details view is what shows before any tab event fires.
        orderList.setVisibility(View.GONE);

        TabLayout tabLayout = rootView.findViewById(R.id.tbLayout);
        TabLayout.Tab tab_BookDetail = tabLayout.getTabAt(0);
        TabLayout.Tab tab_History = tabLayout.getTabAt(1);
        // The listener below branches on this exact text, so changing one label without the other
        // sends every tab to the history branch.
        if (tab_BookDetail != null) tab_BookDetail.setText("付费购买");
        if (tab_History != null) tab_History.setText("历史订单");

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tabName = "";
                if (tab.getText() != null) tabName = tab.getText().toString();

                // Any tab whose text is not the purchase label, including a tab with null text,
                // takes the history branch.
                if (tabName.equals("付费购买")) {
                    buyScrollView.setVisibility(View.VISIBLE);
                    orderList.setVisibility(View.GONE);

                } else {
                    // A new focusable waiting popup is created on each history tab selection and
                    // kept in the base-class popupWindow field. It is dismissed in the requestId 7
                    // branch or in onDestroyView.
                    popupWindow = new PopupWindow();
                    popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                    popupWindow.setContentView(contentView);
                    popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                    //获取订单列表
                    WordUploadTask wordUploadTask = new WordUploadTask(activity);
                    // The history request carries funcid 7 plus whatever addCommonParams adds; no
                    // book id is put in here.
                    Map<String, String> Params = new HashMap<>();
                    Params.put("funcid", String.valueOf(7));
                    wordUploadTask.addCommonParams(Params);
                    wordUploadTask.requestMode = 1;
                    wordUploadTask.requestUrl = "https://app.publisher.example/v3/userdata/getpays";
                    wordUploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
                    // Views switch right away while the request is in flight. The list keeps any
                    // previous adapter until a reply with rows replaces it.
                    buyScrollView.setVisibility(View.GONE);
                    orderList.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // If this tab is already selected, TabLayout reports a reselect, which does nothing here,
        // so the visibility set above stands.
        TabLayout.Tab tab2 = tabLayout.getTabAt(0);
        if (tab2 != null) {
            tab2.select();
        }

        // A non-empty facePath is resolved under MainApp.filesDir plus "/app/". If decoding fails,
        // decodeFile returns null and the image view is left empty.
        if (MainApp.currentBook.facePath.length() > 0) {
            String imgPath = MainApp.filesDir + "/app/" + MainApp.currentBook.facePath;
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            ImageView imageView = rootView.findViewById(R.id.ivBookface);
            imageView.setImageBitmap(bitmap);
        }

        TextView bookName = rootView.findViewById(R.id.tvBuybook);
        bookName.setText(MainApp.currentBook.selectHint);
        // The same variable is reused for the subtitle view, which shows emptyHint.
        bookName = rootView.findViewById(R.id.tvBuybooksub);
        bookName.setText(MainApp.currentBook.emptyHint);

        priceText = "";
        oldPrice = rootView.findViewById(R.id.tvOldprice);
        // Sets paint flag bit 16 on the old-price label. Later code clears it with & ~16 when the
        // book is bought and sets it again otherwise.
        oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | 16);

        wxPayButton = rootView.findViewById(R.id.btWXBuy);
        aliPayButton = rootView.findViewById(R.id.btAliBuy);
        codePayButton = rootView.findViewById(R.id.btCodePay);

        // The scan button's label is changed later by onResume, and its listener branches on that
        // label.
        wxPayButton.setText("微信支付");
        wxPayButton.setOnClickListener(new WxPayClickListener());
        aliPayButton.setText("支付宝支付");
        aliPayButton.setOnClickListener(new AliPayClickListener());
        codePayButton.setText("扫码支付");
        codePayButton.setOnClickListener(new CodePayClickListener());
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onDataReceived(int requestId, String success, JSONArray voiceList, String errorMsg, byte[] binaryData) {
        // Book-detail reply, read by index: 0 a flag that must be nonzero, 1 retail price in
        // cents, 2 sale price in cents, 3 HTML description, 4 feature lines, 5 paid amount in
        // cents, 6 paid time, 7 valid date.
        if (requestId == 5) {
            // A null reply counts as failure: a toast, then navigation back to home with no view
            // updates.
            if (voiceList == null) {
                Toast.makeText(activity.getApplicationContext(), "获取书本信息出错。", Toast.LENGTH_LONG).show();
                activity.navController.navigate(R.id.id_home, null, null);
                return;
            }

            // A zero or absent first element opens BookSelectDialog and leaves for home in the
            // same step.
            if (voiceList.optInt(0,0)==0) {
                BookSelectDialog bookSelectDialog = new BookSelectDialog(activity);
                bookSelectDialog.show();
                activity.navController.navigate(R.id.id_home, null, null);
                return;
            }

            // The 9999 defaults make a missing price show as 99.99. isPurchased defaults to -1,
            // which the formatting below turns into "￥0.00".
            int retailPrice = voiceList.optInt(1,9999);
            salePrice = voiceList.optInt(2,9999);
            String cr_footer = voiceList.optString(3,"");
            String cr_ebook = voiceList.optString(4,"");
            int isPurchased = voiceList.optInt(5,-1);
            String paidTime = voiceList.optString(6,"");
            String validDate = voiceList.optString(7,"");

            // cr_footer is rendered as HTML markup, not as plain text.
            bookDetail.setText(Html.fromHtml(cr_footer));

            // Example: 1999 becomes "1999" and is split before its last two digits into "19" and
            // "99", giving "原价：19.99". Exactly 100 gives "1.00".
            if (retailPrice>=100) {
                priceText = String.valueOf(retailPrice);
                priceText = "原价：" + priceText.substring(0, priceText.length() - 2) + "." + priceText.substring(priceText.length() - 2);
            } else {
                // Adding 100 below 100 guarantees at least three digits, so the last two can be
                // taken: 5 becomes "105", whose last two characters give "原价：0.05".
                priceText = String.valueOf(retailPrice+100);
                priceText = "原价：0." + priceText.substring(priceText.length() - 2);
            }

            TextView newPrice = rootView.findViewById(R.id.tvNewprice);
            String[] featureList;
            // The bought state comes from MainApp.currentBook.isLoaded, not from this response.
            // The response only supplies the amount, time and validity shown in that case.
            if (MainApp.currentBook.isLoaded) {
                // Clears bit 16 so the bought message is drawn without that flag.
                oldPrice.setPaintFlags(oldPrice.getPaintFlags() & ~16);
                oldPrice.setText("本书您已购买");
                newPrice.setVisibility(View.INVISIBLE);

                String paidPrice;
                // Same cents rule as the retail price: 1250 gives "￥12.50" and 7 gives "￥0.07".
                // Any negative amount, including the default -1, gives "￥0.00".
                if (isPurchased >= 100) {
                    paidPrice = String.valueOf(isPurchased);
                    paidPrice = "￥" + paidPrice.substring(0, paidPrice.length() - 2) + "." + paidPrice.substring(paidPrice.length() - 2);
                } else {
                    if (isPurchased >= 0) {
                        paidPrice = String.valueOf(isPurchased + 100);
                        paidPrice = "￥0." + paidPrice.substring(paidPrice.length() - 2);
                    } else
                        paidPrice = "￥0.00";
                }

                // For a bought book the table lists the amount, time and validity instead of the
                // feature lines from element 4.
                featureList = new String[]{"支付金额：" + paidPrice, "支付时间：" + paidTime, "有效日期：" + validDate};
            } else {
                // The old price shows only when it exceeds the sale price by more than 50 cents.
                // Retail 1999 with sale 1500 shows it. Retail 1999 with sale 1949 hides it, since
                // 1999 is not greater than 1999.
                if (retailPrice>salePrice+50) {
                    oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | 16);
                    oldPrice.setText(priceText);
                    oldPrice.setVisibility(View.VISIBLE);
                } else
                    oldPrice.setVisibility(View.GONE);

                newPrice.setVisibility(View.VISIBLE);
                String newPriceText;
                // Same cents-to-yuan rule: 1500 gives "￥15.00" and 99 gives "￥0.99".
                if (salePrice>=100) {
                    newPriceText = String.valueOf(salePrice);
                    newPriceText = "￥" + newPriceText.substring(0, newPriceText.length() - 2) + "." + newPriceText.substring(newPriceText.length() - 2);
                } else {
                    newPriceText = String.valueOf(salePrice+100);
                    newPriceText = "￥0." + newPriceText.substring(newPriceText.length() - 2);
                }

                newPrice.setText(newPriceText);
                // Feature lines are separated by CRLF. An empty cr_ebook yields one empty string,
                // which the length check below skips.
                featureList = cr_ebook.split("\r\n");
            }

            // Each non-empty line becomes one TableRow holding a TextView with an indicator
            // drawable at its start, appended to contentTable.
            for (String str : featureList) {
                if (str.length()>0) {
                    TableRow tableRow = new TableRow(activity);
                    TextView textView = new TextView(activity);
                    textView.setLineSpacing(0f, 1.2f);
                    textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    textView.setText(str);
                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                    Drawable imageView = getResources().getDrawable(R.drawable.ic_icon_indicator);
                    // setCompoundDrawables uses the drawable's own bounds, unlike
                    // setCompoundDrawablesWithIntrinsicBounds, so the bounds are set to 28dp
                    // square before it is attached.
                    imageView.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp28),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                    textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));

                    textView.setCompoundDrawables(imageView, null, null, null);
                    tableRow.addView(textView);
                    contentTable.addView(tableRow);
                }
            }

        } else if (requestId == 6 || requestId == 8) {
            if (voiceList == null) return;
            int resultCode = voiceList.optInt(0,-1);
            String strMsg = voiceList.optString(1,"");
            if (resultCode==0 && strMsg.equals("success")) {
                MainApp.settings.tradeNo = voiceList.optString(2,"");
                JSONObject jsonObject = voiceList.optJSONObject(3);

                if (jsonObject != null) {
                    // A missing return_code or result_code counts as "SUCCESS" because of the
                    // defaults. Only an explicit other value shows the error toast with
                    // err_code_des or return_msg.
                    String string2 = jsonObject.optString("return_code", "SUCCESS");
                    if (string2.equals("SUCCESS")) {
                        string2 = jsonObject.optString("result_code", "SUCCESS");
                        if (string2.equals("SUCCESS")) {
                            String appId = jsonObject.optString("appid");
                            String nonceStr = jsonObject.optString("noncestr");
                            String packageValue = jsonObject.optString("package");
                            String partnerId = jsonObject.optString("partnerid");
                            String prepayId = jsonObject.optString("prepayid");
                            String timeStamp = jsonObject.optString("timestamp");
                            String sign = jsonObject.optString("sign");

                            boolean isLegal = true;
                            // The API object is created and registered with the appid from this
                            // reply. If ApiUtil.isWxAppInstalled reports false, no request is sent
                            // and no message is shown.
                            IWXAPI iwxapi = WXAPIFactory.createWXAPI(this.activity, appId);
                            iwxapi.registerApp(appId);
                            if (!ApiUtil.isWxAppInstalled(iwxapi)) isLegal = false;

                            if (isLegal) {
                                // Fields are copied one to one from the reply into the PayReq and
                                // handed to the WeChat app by sendReq. No result for this request
                                // is handled in this class.
                                PayReq req = new PayReq();
                                req.appId = appId;
                                req.nonceStr = nonceStr;
                                req.packageValue = packageValue;
                                req.partnerId = partnerId;
                                req.prepayId = prepayId;
                                req.timeStamp = timeStamp;
                                req.sign = sign;
                                iwxapi.sendReq(req);
                            }
                        } else
                            Toast.makeText(this.activity, jsonObject.optString("err_code_des", "微信支付失败。"), Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this.activity, jsonObject.optString("return_msg", "微信支付调用返回错误。"), Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestId == 7) {
            //收到订单列表
            try {
                // Order-history reply: each element is itself an array whose fields are read by
                // index 0 to 10.
                ArrayList<OrderItem> itemList = new ArrayList<>();

                JSONArray jsonArray2 = voiceList;
                if (jsonArray2 != null) {
                    for (int i = 0; i < jsonArray2.length(); i++) {
                        // getJSONArray throws if an element is not an array. The catch below then
                        // drops the whole list, but the popup is still dismissed after it.
                        JSONArray itemArray = jsonArray2.getJSONArray(i);
                        String bookName = itemArray.optString(0, "");
                        String subtitle = itemArray.optString(1, "");
                        String imagePath = itemArray.optString(2, "");
                        String tradeNo = itemArray.optString(3, "");
                        String payDate = itemArray.optString(4, "");
                        String validDate = itemArray.optString(5, "");

                        itemArray.optInt(6, -1);
                        itemArray.optInt(7, 0);
                        int type = itemArray.optInt(8, 0);
                        int userId = itemArray.optInt(9, 0);
                        String bookCover = itemArray.optString(10, "");

                        // The cover folder is built from element 9 and created if needed. A row
                        // whose folder neither exists nor can be made is left out. The adapter
                        // rebuilds the same "/book" + id + "/face/" path.
                        String fullImagePath = MainApp.filesDir + "/book" + userId + "/face" + "/";
                        File directory = new File(fullImagePath);
                        if (directory.exists() || directory.mkdirs()) {
                            OrderItem item = new OrderItem();
                            item.bookName = bookName + " " + subtitle;
                            item.faceFileName = imagePath;
                            item.tradeNo = tradeNo;
                            item.payDate = payDate;
                            item.validDate = validDate;

                            // Payment type codes from element 8: 0, 1, 2, 3, 99 and 101 map to
                            // fixed labels, and any other value gets "未知".
                            if (type == 0) {
                                item.payType = "微信支付";
                            } else if (type == 1) {
                                item.payType = "支付宝支付";
                            } else if (type == 2) {
                                item.payType = "微信扫码";
                            } else if (type == 3) {
                                item.payType = "支付宝扫码";
                            } else if (type == 99) {
                                item.payType = "客服手动生成";
                            } else if (type == 101) {
                                item.payType = "验证码";
                            } else {
                                item.payType = "未知";
                            }

                            // bookId takes the value read as userId, and the adapter uses it to
                            // find the cover folder.
                            item.bookId = userId;
                            item.faceUrl = bookCover;
                            itemList.add(item);
                        }
                    }
                }

                // With no rows, which includes a null reply, a toast shows and no adapter is set.
                if (itemList.size() > 0) {
                    OrderListAdapter adapter = new OrderListAdapter(getContext(), itemList);
                    orderList.setAdapter(adapter);
                } else
                    Toast.makeText(this.activity, "您没有任何历史订单。", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed after the try block so the waiting popup closes on success, on empty lists
            // and on parse errors alike.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }

        } else if (requestId == 10 || requestId == 11) {
            //阿里支付
            payHandler = new PayResultHandler();
            // Element 0 is stored as the trade number and element 1 is the order string. A missing
            // order string defaults to "FAIL" and, like an explicit "FAIL", stops here.
            if (voiceList == null) return;
            String strData = voiceList.optString(0, "");
            String orderInfo = voiceList.optString(1, "FAIL");
            if (!orderInfo.equals("FAIL")) {
                MainApp.settings.tradeNo = strData;
                // PayTask.payV2 blocks until payment finishes, so it runs on a new thread. Its
                // result map travels back as message what 1, which PayResultHandler turns into the
                // result screen.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> payTask = new PayTask(activity).payV2(orderInfo, true);
                        Message message = new Message();
                        message.what = 1;
                        message.obj = payTask;
                        payHandler.sendMessage(message);
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        needsRefresh = true;

        // Button state depends only on isLoaded. A bought book hides both pay buttons and relabels
        // the scan button to the rating text that CodePayClickListener checks.
        if (MainApp.currentBook.isLoaded) {
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() & ~16);
            oldPrice.setText("本书您已购买");
            wxPayButton.setVisibility(View.INVISIBLE);
            aliPayButton.setVisibility(View.INVISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("打分支持");
        } else {
            oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | 16);
            // Restores the formatted original price; before the details arrive priceText is still
            // empty.
            oldPrice.setText(priceText);
            wxPayButton.setVisibility(View.VISIBLE);
            aliPayButton.setVisibility(View.VISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("扫码支付");
        }

        // Each button also gets a posted call to ApiUtil.setViewVisibility with VISIBLE, which
        // runs on the UI thread after onResume returns. What that helper changes decides the final
        // visibility.
        wxPayButton.post(new Runnable() {
            @Override
            public void run() {
                ApiUtil.setViewVisibility(wxPayButton,View.VISIBLE);
            }
        });

        aliPayButton.post(new Runnable() {
            @Override
            public void run() {
                ApiUtil.setViewVisibility(aliPayButton,View.VISIBLE);
            }
        });

        codePayButton.post(new Runnable() {
            @Override
            public void run() {
                ApiUtil.setViewVisibility(codePayButton,View.VISIBLE);
            }
        });
    }

    /**
     * Holder for one order-history row, filled in the requestId 7 branch. bookName already joins
     * title and subtitle with a space, and payType holds the display label rather than the numeric
     * code.
     */
    public static class OrderItem {
        public String bookName;
        public String faceFileName;
        public String tradeNo;
        public String payDate;
        public String validDate;
        public String payType;
        public String faceUrl;
        public int bookId;
    }

    /**
     * Binds OrderItem rows to item_orderlist views. A recycled convertView keeps its
     * OrderViewHolder in its tag, so findViewById runs only when a row is first inflated.
     */
    public static class OrderListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<OrderItem> orderItems;

        public static class OrderViewHolder {
            public TextView bookName;
            public TextView payDate;
            public TextView validDate;
            public TextView tradeNo;
            public TextView payType;
            public ImageView bookFace;
        }

        public OrderListAdapter(Context context, ArrayList<OrderItem> list) {
            this.orderItems = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orderItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the item id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            OrderViewHolder viewHolder;
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_orderlist, viewGroup, false);
                viewHolder = new OrderViewHolder();
                viewHolder.bookFace = view.findViewById(R.id.imgBook);
                viewHolder.bookName = view.findViewById(R.id.tvBookname);
                viewHolder.payDate = view.findViewById(R.id.tvPaydate);
                viewHolder.validDate = view.findViewById(R.id.tvValiddate);
                viewHolder.tradeNo = view.findViewById(R.id.tvTradeno);
                viewHolder.payType = view.findViewById(R.id.tvUsertype);
                view.setTag(viewHolder);
            } else {
                viewHolder = (OrderViewHolder) view.getTag();
            }

            OrderItem orderItem = orderItems.get(i);
            String faceDir = MainApp.filesDir + "/book" + orderItem.bookId + "/face/";
            String filePath = faceDir + orderItem.faceFileName;
            File imageFile = new File(filePath);
            // A download is needed when the cover file is missing, is not a regular file or is
            // empty.
            boolean bDownload = !imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0;

            // The ImageView is tagged with the path it should show. A finished download sets its
            // bitmap only if the tag still matches, so a row recycled for another order meanwhile
            // keeps its own image.
            viewHolder.bookFace.setTag(filePath);
            // A file name whose canonical path falls outside the face folder, such as "../x.png",
            // gets no image and is neither read nor downloaded.
            if (!isInsideFolder(imageFile, new File(faceDir))) {
                viewHolder.bookFace.setImageBitmap(null);
            } else if (bDownload) {
                //从网络下载图形文件
                OrderViewHolder viewHolderCopy = viewHolder;
                BitmapDownloadTask bitmapDownloadTask = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (filePath.equals(viewHolderCopy.bookFace.getTag())) {
                            viewHolderCopy.bookFace.setImageBitmap(bitmap);
                        }
                    }
                }, true);
                // The task gets the cover URL and the target file path, and the listener receives
                // the resulting bitmap.
                bitmapDownloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, orderItem.faceUrl, filePath);
            } else {
                viewHolder.bookFace.setImageBitmap(BitmapFactory.decodeFile(filePath));
            }

            viewHolder.bookName.setText(orderItem.bookName);
            // Each label is a fixed prefix from ViewUtils.newBuilder with the item's value
            // appended.
            viewHolder.payDate.setText(ViewUtils.newBuilder("付款时间：").append(orderItem.payDate).toString());
            viewHolder.validDate.setText(ViewUtils.newBuilder("有效期：").append(orderItem.validDate).toString());
            viewHolder.tradeNo.setText(ViewUtils.newBuilder("单号：").append(orderItem.tradeNo).toString());
            viewHolder.payType.setText(ViewUtils.newBuilder("支付方式：").append(orderItem.payType).toString());

            return view;
        }

        /**
         * Canonical paths resolve ".." segments and symbolic links before comparing. The trailing
         * separator keeps a sibling folder such as "face2" from matching "face". Any IOException
         * counts as outside.
         */
        private static boolean isInsideFolder(File file, File folder) {
            try {
                String base = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }
    }

    public class AliPayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // A bought book is refused with a toast and no request is sent; the WeChat button has
            // the same check.
            if (MainApp.currentBook.isLoaded) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
            } else {
                //支付宝支付
                WordUploadTask wordUploadTask = new WordUploadTask(activity);
                // funcid 10 routes the reply to the Alipay branch of onDataReceived. The request
                // carries the book id, salePrice in cents, market "C", the session token as
                // deviceid and the device info.
                String position = String.valueOf(10);
                String priceStr = String.valueOf(salePrice);

                HashMap<String, String> Params = ViewUtils.mapOfTwoPairs("funcid", position, "marketid", "C");
                ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, Params, "bookid", "saleprice", priceStr);
                Params.put("deviceid", MainApp.sessionToken);
                Params.put("mobileinfo", ApiUtil.getMobileInfo());

                wordUploadTask.addCommonParams(Params);
                wordUploadTask.requestMode = 1;
                wordUploadTask.requestUrl = "https://app.publisher.example/v3/ALIpay/alireqpay";
                wordUploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
            }
        }
    }

    public class CodePayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The branch follows the button text set in onResume. "扫码支付" opens the scan payment
            // screen. Any other text, namely "打分支持" for bought books, opens the store page.
            if ("扫码支付".equals(codePayButton.getText().toString())) {
                // The scan screen receives the sale price in cents as a string extra named
                // saleprice.
                Intent intent = new Intent(activity, Qcodepay.class);
                intent.putExtra("saleprice", String.valueOf(salePrice));
                startActivity(intent);
            } else {
                try {
                    // Opens the store listing for this package. Without a store app, startActivity
                    // throws ActivityNotFoundException, which the catch turns into a toast.
                    Uri uri = Uri.parse("market://details?id=com.nordetor.mjxgnyyqsb");
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public class PayResultHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            // Only messages with what 1, as sent by the Alipay thread, are handled.
            if (message.what == 1) {
                Map map = (Map) message.obj;
                String resultInfo = null;
                String resultStatus = null;

                if (map != null) {
                    // Scans the SDK result map for resultStatus. Only that status goes to the
                    // result screen, under the RESULT extra, and it is null when the map is null
                    // or lacks the key.
                    for (String key : (Set<String>) map.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultStatus = (String) map.get(key);
                        } else if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo")) {
                            resultInfo = (String) map.get(key);
                        }
                    }
                }

                //阿里支付结果
                Intent intent = new Intent(activity, Alipayresult.class);
                intent.putExtra("RESULT", resultStatus);
                startActivity(intent);
            }
        }
    }

    public class WxPayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (MainApp.currentBook.isLoaded) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
            } else {
                //微信支付
                WordUploadTask wordUploadTask = new WordUploadTask(activity);
                // funcid 6 routes the reply to the WeChat branch. The parameters match the Alipay
                // request apart from the funcid and the URL.
                String position = String.valueOf(6);
                String priceStr = String.valueOf(salePrice);

                HashMap<String, String> Params = ViewUtils.mapOfTwoPairs("funcid", position, "marketid", "C");
                ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, Params, "bookid", "saleprice", priceStr);
                Params.put("deviceid", MainApp.sessionToken);
                Params.put("mobileinfo", ApiUtil.getMobileInfo());

                wordUploadTask.addCommonParams(Params);
                wordUploadTask.requestMode = 1;
                wordUploadTask.requestUrl = "https://app.publisher.example/v3/WXpay/wxreqpay";
                wordUploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
            }
        }
    }

}
