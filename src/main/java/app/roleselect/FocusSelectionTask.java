/*
 * Runnable that gives the list view reached through the target's play listener focus from touch,
 * then selects that listener's position, so the row is selected while the list holds focus.
 */
package app.roleselect;

import com.nordetor.mjxgnyyqsb.columns.diandu.DianduTextSelectorTask;

public class FocusSelectionTask implements Runnable {
    public final DianduTextSelectorTask target;
    public FocusSelectionTask(DianduTextSelectorTask target){
        this.target=target;
    }
    @Override
    public void run() {
        target.playListener.main.dialogListView.requestFocusFromTouch();
        target.playListener.main.dialogListView.setSelection(target.playListener.position);
    }
}
