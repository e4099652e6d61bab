/*
 * Builds a non-cancelable prompt from an inflated layout, asking the user either to choose a grade
 * and textbook or to buy the current book's content, based on shared state in MainApp. The
 * constructor sets the texts and creates the Dialog only when a prompt is needed. show() then
 * installs the view and displays it. onClick routes the select button through the activity's
 * navigation controller and then closes the dialog.
 */
package app.feature;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

/**
 * 提示选择课本或购买课本内容的对话框
 */

public class BookSelectDialog implements View.OnClickListener
{
	public final Context context;
	public Dialog dialog;
	public final View view;

	@SuppressLint("InflateParams")
	public BookSelectDialog(Context context)
	{
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.dialog_beforemain, null);

		Button btSelect = view.findViewById(R.id.btSelect);
		Button btClose = view.findViewById(R.id.btClose);
		TextView tvSelect = view.findViewById(R.id.tvSelectBook);
		TextView tvTitle = view.findViewById(R.id.tvTitle);

		btSelect.setOnClickListener(this);
		btClose.setOnClickListener(this);

		if (MainApp.currentBook.curBookIndex == 0)
		{
			//还没有年级课本信息，需要用户选择
			btSelect.setText("确认");
			tvTitle.setText("请选择年级和课本");
			tvSelect.setText("您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n");
		}
		else if(MainApp.adsDisabled)
		{
			// With a book already chosen and ads disabled, dialog stays null, so show() does
			// nothing and onClick has nothing to dismiss.
			return;
		}
		else
		{
			//尚未购买，提示购买
			btSelect.setText("购买");
			tvTitle.setText("当前课本：" + MainApp.currentBook.selectHint+"\r\n"+MainApp.currentBook.emptyHint);
			tvSelect.setText("您尚未购买相应的学习内容。购买后，即可解锁所有内容。");
		}
		dialog = new Dialog(context, R.style.DialogTools);
	}


	@Override
	public void onClick(View v)
	{

		if (v.getId() == R.id.btSelect)
		{
			Button btn = (Button) v;
			// The label set in the constructor decides the action: "确认" leads to book selection,
			// and any other label leads to the purchase screen.
			if (btn.getText().toString().equals("确认"))
			{
				// When curBookIndex is 137, navigation is skipped, but the dialog below still
				// closes.
				if (MainApp.currentBook.curBookIndex != 137)
				{
					((MainActivity) context).navController.navigate(R.id.id_selectBook, null, null);
				}
			}
			else
			{
				((MainActivity) context).navController.navigate(R.id.id_goBuy, null, null);
			}
		}
		// Runs after either button, so the close button only dismisses.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	public void show()
	{
		if (dialog != null)
		{
			if (dialog.getWindow() != null)
			{
				dialog.getWindow().setContentView(view);
				// The width is 88 percent of MainApp.readCount, truncated to int; for example,
				// 1000 gives 880. The height wraps the content.
				dialog.getWindow().setLayout((int) (MainApp.readCount * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.setCancelable(false);
				dialog.show();
			}
		}

	}

}
