/*
 * Shows a dialog listing roles parsed from "name/info" strings and lets the user tick one role or
 * "select all". When the dialog is dismissed, the choice is pushed into the reading screen held by
 * the callback. Row checkboxes and the select-all box edit the shared items list, and the OK
 * button turns that list into selectedRole before dismissing. The dismiss listener then compares
 * selectedRole with the screen's current role. If they differ, it re-marks which dialogue lines
 * are to be read, refreshes and scrolls the list, shows a toast and relabels the record button.
 * The callback must be a RoleSelectHost, since the listener casts it.
 */
package app.roleselect;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.diandu.DianduMain;

import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One onClick serves both the OK and the Cancel button.
 */
public class RoleSelectDialog implements View.OnClickListener {
    public final View contentView;
    public final Dialog dialog;
    public final CheckBox selectAllBox;
    public final RoleAdapter adapter;

    /**
     * Starts as the role passed in, and within this class only the OK button overwrites it. The
     * dismiss listener reads it, so it holds the last confirmed choice.
     */
    public String selectedRole;
    public final RoleSelectCallback callback;

    public RoleSelectDialog(
            Context context,
            String selectedRole,
            ArrayList<String> roles,
            RoleSelectCallback callback
    ) {
        this.selectedRole = selectedRole;
        this.callback = callback;
        this.contentView = View.inflate(context, R.layout.dialog_selectrole, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        // Runs on every dismissal, whether from OK or Cancel. Nothing happens when the callback is
        // null.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RoleSelectCallback listener = RoleSelectDialog.this.callback;
                if (listener != null) {
                    String role = RoleSelectDialog.this.selectedRole;
                    // The cast throws ClassCastException for any callback that is not a
                    // RoleSelectHost.
                    RoleSelectHost host = (RoleSelectHost) listener;
                    // If the role is unchanged, the list, toast and button are all left as they
                    // are.
                    if (!host.main.currentRole.equals(role)) {
                        if (TextUtils.isEmpty(role)) {
                            // No role: nothing is marked for reading
                            DianduMain main = host.main;
                            main.currentRole = "";
                            if (main.section.dialogdatalist != null) {
                                for (int i = 0; i < host.main.section.dialogdatalist.size(); i++) {
                                    host.main.section.dialogdatalist.get(i).speakState = 0;
                                }
                                host.main.dialogAdapter.notifyDataSetChanged();
                            }
                        } else {
                            MainActivity activity;
                            String message;
                            // Both "All" and "ALL" mean all roles; any other spelling is treated
                            // as a role name.
                            if (!role.equals("All") && !role.equals("ALL")) {
                                // Mark only the lines of the chosen role and scroll to its last one
                                DianduMain main = host.main;
                                main.currentRole = role;
                                if (main.section.dialogdatalist != null) {
                                    // position ends at the last matching line. For line roles A,
                                    // B, A and role A it becomes 2. It stays -1 when no line
                                    // matches, and then no scroll is posted.
                                    int position = -1;
                                    for (int i = 0; i < host.main.section.dialogdatalist.size(); i++) {
                                        DianduMain.SpeechItem line = host.main.section.dialogdatalist.get(i);
                                        if (role.equals(line.roleName)) {
                                            line.speakState = 1;
                                            position = i;
                                        } else {
                                            line.speakState = 0;
                                        }
                                    }
                                    host.main.dialogAdapter.notifyDataSetChanged();
                                    if (position >= 0) {
                                        // Posted rather than run now, so the selection is applied
                                        // after the list has handled notifyDataSetChanged.
                                        host.main.dialogListView.post(new SelectPositionTask(host, position));
                                    }
                                }
                                activity = host.main.activity;
                                // The toast text places the chosen role name between two fixed
                                // pieces of text.
                                message = ViewUtils.appendPair(ViewUtils.newBuilder("\u8bf7\u60a8\u70b9\u51fb\u201c"),
                                        host.main.currentRole,
                                        "\u201d\u53d1\u8a00\u7684\u53f3\u4e0a\u89d2\u5f55\u97f3\u56fe\u6807\u8ddf\u8bfb\u3002");
                            } else {
                                // All roles: every line is marked for reading
                                DianduMain main = host.main;
                                // currentRole keeps the spelling it was given, either "All" or
                                // "ALL".
                                main.currentRole = role;
                                if (main.section.dialogdatalist != null) {
                                    for (int i = 0; i < host.main.section.dialogdatalist.size(); i++) {
                                        host.main.section.dialogdatalist.get(i).speakState = 1;
                                    }
                                    host.main.dialogAdapter.notifyDataSetChanged();
                                    // Scrolling happens only when the line list exists, while the
                                    // toast below is shown either way.
                                    host.main.dialogListView.post(new SelectFirstTask(host));
                                }
                                activity = host.main.activity;
                                message = "\u8bf7\u60a8\u70b9\u51fb\u53d1\u8a00\u7684\u53f3\u4e0a\u89d2\u5f55\u97f3\u56fe\u6807\u8fdb\u884c\u8ddf\u8bfb\u3002";
                            }
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                        // Runs for every changed role, the empty one included, so the label always
                        // matches the new currentRole.
                        host.main.recordButton.setText(String.format(Locale.getDefault(),
                                "\u6211\u6765\u8bfb%s", host.main.currentRole));
                    }
                }
            }
        });

        Button okBtn = contentView.findViewById(R.id.btOK);
        Button cancelBtn = contentView.findViewById(R.id.btCancel);
        ListView roleList = contentView.findViewById(R.id.lvRoles);
        selectAllBox = contentView.findViewById(R.id.cbSelectAll);
        // The select-all box starts checked only for "All" or "ALL". Each row starts checked when
        // its name equals selectedRole exactly.
        selectAllBox.setChecked("All".equals(selectedRole) || "ALL".equals(selectedRole));

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // The list is built before the adapter, which keeps this same list, so row clicks and
        // onClick see the same selected flags.
        items = new ArrayList<>();
        for (int i = 0; i < roles.size(); i++) {
            String role = roles.get(i);
            RoleItem item = new RoleItem();
            // Each role string must contain "/". "Tom/student" gives name "Tom" and info
            // "student". Without "/", indexOf returns -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException. Only the first "/" splits, so any later one stays
            // in the info.
            item.roleName = role.substring(0, role.indexOf("/"));
            item.roleInfo = role.substring(role.indexOf("/") + 1);
            item.selected = item.roleName.equals(selectedRole);
            items.add(item);
        }

        adapter = new RoleAdapter(context, items);
        roleList.setAdapter(adapter);
        roleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is handled by the row checkboxes
            }
        });

        // Checking the box clears every row, but unchecking it restores nothing, so the user can
        // end up with no role selected.
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).selected = false;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // Select-all takes precedence over any ticked row.
            if (selectAllBox.isChecked()) {
                selectedRole = "All";
            } else {
                // If several rows are selected, the last one wins. If none are, selectedRole keeps
                // its previous value.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).selected) {
                        selectedRole = items.get(i).roleName;
                    }
                }
            }
            dialog.dismiss();
        }
        // After OK the dialog is no longer showing, so this second dismiss is skipped. For Cancel
        // it is the only dismiss.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * One parsed row: the name before the first "/", the info after it, and whether its checkbox
     * is ticked.
     */
    public static class RoleItem {
        public String roleName = "";
        public String roleInfo = "";
        public boolean selected = false;
    }

    public final ArrayList<RoleItem> items;

    /**
     * Draws one row per RoleItem. As an inner class it can reach selectAllBox and the outer
     * adapter from row clicks.
     */
    public class RoleAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public final ArrayList<RoleItem> items;

        public RoleAdapter(Context context, ArrayList<RoleItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ViewHolder {
            public TextView infoView;
            public TextView nameView;
            public CheckBox checkBox;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final RoleItem item = items.get(position);
            ViewHolder holder;

            // Rows are recycled, so a view is inflated and its widgets cached in a ViewHolder tag
            // only when none is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_selectrole, parent, false);

                holder = new ViewHolder();

                // Find the checkbox widget
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvrolename);
                holder.infoView = (TextView) convertView.findViewById(R.id.tvroleinfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(item.roleName);
            holder.infoView.setText(item.roleInfo);
            holder.checkBox.setChecked(item.selected);

            // A new listener is set on every bind, so a recycled checkbox acts on its current
            // position and item rather than those it was first bound to.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    boolean has = false;
                    // isChecked already reflects the state after this click toggled it.
                    if (checkBox.isChecked()) {
                        // Single choice: clear "select all" and the other rows
                        selectAllBox.setChecked(false);
                        // Unchecking select-all fires its listener with false, which clears
                        // nothing.
                        has = true;
                        for (int i = 0; i < items.size(); i++) {
                            if (i != position) {
                                items.get(i).selected = false;
                            }
                        }
                    }
                    // Unticking leaves has false, so no row stays selected. The box is then set to
                    // match, and the list is redrawn to show the cleared rows.
                    item.selected = has;
                    checkBox.setChecked(has);
                    adapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Declares no methods. The dismiss listener relies on the implementation being RoleSelectHost.
     */
    public interface RoleSelectCallback {
    }
}
