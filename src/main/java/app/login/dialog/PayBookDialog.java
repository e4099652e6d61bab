/*
 * Builds a modal dialog that lists paid records from a JSON array of rows and lets the user pick
 * one to log in again with. The constructor parses each row into a PayBook, fills the shared books
 * list and, when it is non-empty, binds it to a ListView through BookAdapter. ItemClickListener
 * applies the per-device rule, marks one record and stores it in selectedBook, which the login
 * button later reads to save the user id and book type and restart at SplashActivity. The
 * constructor only builds the views; show2 must be called to display them.
 */
package app.login.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class PayBookDialog {
    /**
     * The same list instance is handed to BookAdapter, so the selected flags ItemClickListener
     * sets are what getView draws.
     */
    public ArrayList<PayBook> books;
    public BookAdapter adapter;
    public final Context context;
    public final Dialog dialog;
    public final View contentView;
    public final LayoutInflater inflater;

    /**
     * Stays null until a row that passes the device rule is tapped; the login button refuses to
     * proceed while it is null.
     */
    public PayBook selectedBook;
    /**
     * Assigned once at the end of the constructor; the button listeners created earlier only read
     * it when clicked, by which time it is set.
     */
    public final boolean hasBooks;

    @SuppressLint("InflateParams")
    public PayBookDialog(Context context, JSONArray paidUsers) {
        this.context = context;

        dialog = new Dialog(context, R.style.DialogTools);
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_selectuser, null);

        selectedBook = null;
        Button loginButton = contentView.findViewById(R.id.btLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasBooks || selectedBook == null) {
                    Toast.makeText(PayBookDialog.this.context, "您没有选择付费记录，登录失败。", Toast.LENGTH_LONG).show();
                } else {
                    MainActivity mainActivity;
                    // MainActivity is looked up by class name in MainApp.activityStack; if it is
                    // absent, nothing is saved and the dialog is only dismissed.
                    mainActivity = (MainActivity) MainApp.activityStack.get("com.nordetor.mjxgnyyqsb.MainActivity");
                    if (mainActivity != null) {
                        // The chosen id and book type are stored first, then every tracked
                        // activity is finished and SplashActivity is started with hasadv set to 0.
                        MainApp.settings.setUserId(PayBookDialog.this.context, selectedBook.userId);
                        MainApp.currentBook.saveCurrentBook(PayBookDialog.this.context, selectedBook.type);
                        MainApp.instance.finishAllActivities();
                        Intent intent = new Intent(MainApp.instance, SplashActivity.class);
                        intent.putExtra("hasadv", 0);
                        PayBookDialog.this.context.startActivity(intent);
                    }
                }
                // Runs on every path, including the failure toast, so one tap always closes the
                // dialog.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        Button cancelButton = contentView.findViewById(R.id.btCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        books = new ArrayList<>();
        String tmpBookName;
        int tmpType;
        String tmpGrade;
        String tmpDeviceId;
        String tmpPayTime;
        int deviceCount;
        // Each row is an array read by index: 0 user id, 1 product id, 2 type, 3 book name, 4
        // grade, 5 pay time, 6 device id, 7 device count; missing values fall back to 0 or "". A
        // null array leaves the list empty.
        if (paidUsers != null) {
            for (int i = 0; i < paidUsers.length(); ++i) {
                JSONArray book = paidUsers.optJSONArray(i);
                int userId = book.optInt(0, 0);
                int productId = book.optInt(1, 0);
                tmpType = book.optInt(2, 0);
                String tmpDay = "";
                tmpBookName = book.optString(3, "");
                tmpGrade = book.optString(4, "");
                tmpPayTime = book.optString(5, "");
                tmpDeviceId = book.optString(6, "");
                deviceCount = book.optInt(7, 0);
                // Rows whose user id or product id is 0 or negative are dropped and never shown.
                if (userId > 0 && productId > 0) {
                    // Show only the date part of the pay time when it can be parsed
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Date date = format.parse(tmpPayTime);
                        if (date != null) {
                            tmpDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    PayBook pb = new PayBook();
                    pb.userId = productId;
                    pb.type = tmpType;
                    pb.bookName = tmpBookName;
                    pb.grade = tmpGrade;
                    if (TextUtils.isEmpty(tmpDay)) {
                        pb.date = tmpPayTime;
                    } else {
                        pb.date = tmpDay;
                    }
                    pb.deviceCount = deviceCount;
                    pb.deviceId = tmpDeviceId;
                    books.add(pb);
                }
            }
        }
        // With no records the title text is replaced and the list gets no adapter, so the dialog
        // shows only the message and buttons.
        int size = books.size();
        if (size <= 0) {
            TextView title = contentView.findViewById(R.id.tvTitle);
            title.setText("您没有付费记录，无需重新登录。");
            hasBooks = false;
        } else {
            hasBooks = true;
            ListView lv = contentView.findViewById(R.id.lvPayBook);
            View headView = LayoutInflater.from(context).inflate(R.layout.item_paydata_head, null);
            // The header is added as not selectable, which shifts every data row to one position
            // higher in click callbacks.
            lv.addHeaderView(headView, null, false);
            adapter = new BookAdapter(books);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new ItemClickListener());
        }
    }

    public class BookAdapter extends BaseAdapter {
        public final ArrayList<PayBook> books;
        /**
         * Holds a data index, not a list position; -1 means no row is highlighted.
         */
        public int selectedPosition = -1;

        public BookAdapter(ArrayList<PayBook> books) {
            this.books = books;
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; the listener reads the shared books list directly
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled row views keep their ViewHolder in the tag, so findViewById runs only when
            // a row view is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_paydata, parent, false);

                holder = new ViewHolder();
                holder.radioButton = convertView.findViewById(R.id.rbSelect);
                holder.nameText = convertView.findViewById(R.id.tvBookName);
                holder.dayText = convertView.findViewById(R.id.tvDay);
                holder.gradeText = convertView.findViewById(R.id.tvGrade);
                holder.userIdText = convertView.findViewById(R.id.tvUserID);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every bind sets the background explicitly, so a recycled view that was highlighted
            // is cleared when it shows another row.
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }
            PayBook pb = books.get(position);
            holder.radioButton.setChecked(pb.selected);
            // A record is blocked only when it already has two or more devices and its device id
            // differs from MainApp.sessionToken; for example, count 1 is always allowed, and count
            // 3 is allowed when the ids match.
            if (pb.deviceCount >= 2 && !MainApp.sessionToken.equals(pb.deviceId)) {
                holder.radioButton.setEnabled(false);
            } else {
                holder.radioButton.setEnabled(true);
            }
            holder.userIdText.setText(String.valueOf(pb.userId));
            holder.gradeText.setText(pb.grade);
            holder.dayText.setText(pb.date);
            holder.nameText.setText(pb.bookName);

            return convertView;
        }

        public class ViewHolder {
            public RadioButton radioButton;
            public TextView nameText;
            public TextView dayText;
            public TextView gradeText;
            public TextView userIdText;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has a header row, so shift to the data index
            --position;
            // After the shift, a tap on the first data row yields 0; anything outside the list
            // range is ignored.
            if (position >= books.size() || position < 0) {
                return;
            }
            PayBook pb = books.get(position);
            // Same device rule as getView, so a disabled radio button and a refused tap always
            // agree.
            if (pb.deviceCount >= 2 && !MainApp.sessionToken.equals(pb.deviceId)) {
                String msg = "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } else {
                // All flags are cleared before one is set, keeping at most one record selected.
                for (int i = 0; i < books.size(); ++i) {
                    books.get(i).selected = false;
                }
                pb.selected = true;
                selectedBook = pb;
                adapter.selectedPosition = position;
                adapter.notifyDataSetChanged();
            }
        }
    }

    public static class PayBook {
        public boolean selected = false;
        public int userId = 0;
        public int type = 0;
        public String bookName = "";
        public String grade = "";
        public String date = "";
        public String deviceId = "";
        public int deviceCount = 0;
    }

    public void show2() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // The window is 90 percent of MainApp.readCount by 60 percent of MainApp.screenHeight;
            // for example, values of 1000 and 2000 give 900 by 1200 pixels.
            dialog.getWindow().setLayout((int) (MainApp.readCount * 0.90), (int) (MainApp.screenHeight * 0.60));
            dialog.setCancelable(false);//设置成false，则按返回键不会退出对话框
            dialog.getWindow().setDimAmount((float) 0.7);
            dialog.show();//显示对话框
        }
    }
}
