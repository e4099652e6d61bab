/*
 * Posted after all roles are chosen, it focuses the dialogue list and selects its first line.
 */
package app.roleselect;

public class SelectFirstTask implements Runnable {
    public final RoleSelectHost owner;

    @Override
    public void run() {
        owner.main.dialogListView.requestFocusFromTouch();
        owner.main.dialogListView.setSelection(0);
    }

    public SelectFirstTask(RoleSelectHost owner) {
        this.owner = owner;
    }
}
