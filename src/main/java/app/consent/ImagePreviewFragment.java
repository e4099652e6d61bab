package app.consent;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.nordetor.mjxgnyyqsb.MainActivity;

import java.io.File;

import org.json.JSONArray;

/**
 * Registers itself as the activity's uiState both in onCreate and when its view is created.
 * Re-registering on view creation keeps uiState pointing at this fragment.
 */
public class ImagePreviewFragment extends Fragment {
    public String label;
    public MainActivity activity;
    public View rootView;
    /**
     * Set to true in onPause and to false in onResume.
     */
    public boolean isPaused;
    public boolean paused, stopped, destroyed, released, isDestroyed, closed, dismissed, waitingDismissed,
            needsRefresh, needsReload, dirty, configured, lifecycleChanged, mCalled;
    public PopupWindow popupWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        if (activity != null) activity.uiState = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        if (activity != null) {
            activity.uiState = this;
            // menuIndex is reset to 0 before updateMenuTitle, so the title matches that index.
            activity.menuIndex = 0;
            activity.updateMenuTitle();
        }
    }

    public void onDataReceived(int status, String request, JSONArray imgs, String url, byte[] buffer) {
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    // Switches the image to level 1 once the file named by the view's tag exists and is not empty.
    public void refreshImageLevel(ImageView iv) {
        if (iv == null) return;
        // Disabled views are never switched.
        if (!iv.isEnabled()) return;
        String path = (String) iv.getTag();
        // Tags shorter than three characters count as having no path.
        if (path == null || path.length() < 3) return;
        File file = new File(path);
        if (file.exists() && file.isFile() && file.length() > 0)
            iv.setImageLevel(1);
    }
}
