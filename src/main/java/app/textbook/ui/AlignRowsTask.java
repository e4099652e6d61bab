/*
 * For each LinearLayout row in table.rowContainer, finds the tallest TextView and stretches the
 * shorter TextViews to that height. Heights come from getHeight, so the result only means
 * something once the views are laid out; before that every height reads 0 and nothing changes.
 */
package app.textbook.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.columns.selectBook;

public class AlignRowsTask implements Runnable {

    public final selectBook table;

    public AlignRowsTask(selectBook table) {
        this.table = table;
    }

    @Override
    public void run() {
        // Every child of rowContainer is cast to LinearLayout, so any other child type throws
        // ClassCastException.
        for (int i = 0; i < table.rowContainer.getChildCount(); ++i) {
            // 处理每一行，将每一行的高度最大值取出，将每行中不足那个高度的修改为那个高度
            LinearLayout row = (LinearLayout) table.rowContainer.getChildAt(i);

            int height = 0;
            for (int j = 0; j < row.getChildCount(); ++j) {
                // Children that are not TextViews are left out of both the measuring pass and the
                // resizing pass.
                if (!(row.getChildAt(j) instanceof TextView)) {
                    continue;
                }

                TextView tv = (TextView) row.getChildAt(j);
                if (tv.getHeight() > height) {
                    height = tv.getHeight();
                }
            }
            for (int j = 0; j < row.getChildCount(); ++j) {
                if (!(row.getChildAt(j) instanceof TextView)) {
                    continue;
                }

                TextView tv = (TextView) row.getChildAt(j);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
                // Cells only grow: with heights 40, 64 and 52 the row maximum is 64, so the 40 and
                // 52 cells become 64.
                if (height > tv.getHeight()) {
                    params.height = height;
                    tv.setLayoutParams(params);
                    tv.setHeight(height);
                }
            }
            row.setBaselineAligned(false);
        }
    }
}
