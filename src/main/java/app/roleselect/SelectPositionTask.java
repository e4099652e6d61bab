/*
 * Posted after a single role is chosen, it focuses the dialogue list and selects the given index,
 * which is that role's last line.
 */
package app.roleselect;

public class SelectPositionTask implements Runnable {
    public final int position;
    public final RoleSelectHost owner;

    @Override
    public void run() {
        owner.main.dialogListView.requestFocusFromTouch();
        owner.main.dialogListView.setSelection(position);
    }

    public SelectPositionTask(RoleSelectHost owner, int position) {
        this.owner = owner;
        this.position = position;
    }
}
