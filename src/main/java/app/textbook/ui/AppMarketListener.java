/*
 * Counts finished downloads on the AppMarket it holds; once completedDownloads reaches
 * pendingDownloads it closes the market's popup and refreshes its list adapter. Progress updates
 * are ignored.
 */
package app.textbook.ui;

import android.widget.PopupWindow;

import com.nordetor.mjxgnyyqsb.columns.AppMarket;

import app.consent.FileDownloadTask;

public class AppMarketListener implements FileDownloadTask.DownloadListener {

    public final AppMarket market;

    public AppMarketListener(AppMarket market) {
        this.market = market;
    }

    @Override
    public void onProgress(Integer... values) {
    }

    @Override
    public void onResult(String result) {
        ++market.completedDownloads;
        // Every result counts, whatever its text. popupWindow is nulled here, so results past the
        // threshold skip the dismiss but still refresh the adapter.
        if (market.completedDownloads >= market.pendingDownloads) {
            PopupWindow popup = market.popupWindow;
            if (popup != null) {
                popup.dismiss();
                market.popupWindow = null;
            }

            market.marketAdapter.notifyDataSetChanged();
        }
    }
}
