/*
 * Runnable that dismisses the unit's popup window if one is set and clears the field, so a later
 * run finds null and does nothing.
 */
package recording.playback;

import android.widget.PopupWindow;

import com.nordetor.mjxgnyyqsb.columns.exercise.exerUnit;

public class DismissPopupTask implements Runnable
{
    public final exerUnit unit;

    public DismissPopupTask(exerUnit unit) {
        this.unit = unit;
    }
    @Override
    public void run()
    {
        if(unit.popupWindow!=null) {
            unit.popupWindow.dismiss();
            unit.popupWindow = null;
        }
    }
}
