/*
 * Carries the DianduMain whose lines, adapter and record button the role dialog's dismiss listener
 * updates.
 */
package app.roleselect;

import com.nordetor.mjxgnyyqsb.columns.diandu.DianduMain;

/** Host/context for the role-select dialog. */
public class RoleSelectHost implements RoleSelectDialog.RoleSelectCallback {

    public final DianduMain main;

    public RoleSelectHost(DianduMain main) {
        this.main = main;
    }
}
