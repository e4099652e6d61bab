/*
 * Holds a user's session data, and the static current field gives code one shared instance.
 * setUserId is its one method and writes the id to the "YSMJFiles" shared preferences under
 * "UserID". The field is updated before the write is queued, so code reading userId sees the new
 * value at once.
 */
package book.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserSession {
    public String sessionToken;
    public String sessionName;
    public String sessionKey;
    public boolean loggedIn;
    public String sessionDate;
    public int sessionState;
    public int userId = 0;
    public boolean soundEnabled = true;
    public boolean notifyEnabled = false;
    public boolean offlineMode = true;
    public int retryCount = 0;
    public int pageSize = 1;
    public int syncCount = 0;
    public int loginType;
    public String tradeNo;
    /**
     * Starts as an empty map, while recentItems starts null.
     */
    public Map<String, String> extras = new HashMap<>();
    public ArrayList<Extra> recentItems;

    /**
     * Starts null until code assigns a session here.
     */
    public static UserSession current;

    @Override
    public void finalize() {
    }

    public static class Extra {
        public int extraId;
        public String extraKey;
        public String extraValue;
        public int extraType;
    }

    // Stores a changed, non-zero user id and persists it to shared preferences.
    public void setUserId(Context ctx, int newUserId) {
        // For example, setUserId(ctx, 0) returns at once and leaves both userId and the stored
        // value as they were.
        if (newUserId == 0) return;
        // Passing the same id again returns before preferences are touched, so repeated calls
        // cause no writes.
        if (userId == newUserId) return;
        userId = newUserId;
        // Uses the application context, so the same preferences file is used whichever context is
        // passed; mode 0 is MODE_PRIVATE.
        SharedPreferences.Editor editor = ctx.getApplicationContext()
            .getSharedPreferences("YSMJFiles", 0).edit();
        editor.putInt("UserID", userId);
        // apply() writes in the background and reports no failure to this method.
        editor.apply();
    }
}
