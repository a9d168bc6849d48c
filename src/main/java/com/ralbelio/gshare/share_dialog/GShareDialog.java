/*
 * Builds its whole layout in code. A row of equally wide text entries shows each icon above its
 * text, with a save button and a cancel button stacked below. Tapping an entry closes the dialog
 * and passes the entry's index to the OnClickListener. Cancel closes the dialog and calls
 * onClickCancel. Save leaves it open and calls saveFile. Listeners are read at click time, so they
 * may be set after construction.
 */
package com.ralbelio.gshare.share_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 分享平台选择框：one entry per text with the icon at the same index, a save control and a
 * cancel control.
 */
public class GShareDialog extends Dialog {
	public interface OnClickListener {
		void OnClick(View v, int which);
	}

	public interface GShareDialogCancelListener {
		void onClickCancel();
		void saveFile();
	}

	private OnClickListener m_onClickListener;
	private GShareDialogCancelListener m_cancelListener;

	public GShareDialog(Activity activity, List<String> texts, List<Integer> imgs) {
		super(activity);
		setTitle("分享到");
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout entries = new LinearLayout(activity);
		// texts sets the count; imgs needs at least as many drawable resource ids, or get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < texts.size(); i++) {
			// Final copy of the index for the click handler, so the third entry reports 2.
			final int which = i;
			TextView entry = new TextView(activity);
			entry.setText(texts.get(i));
			entry.setGravity(Gravity.CENTER);
			entry.setCompoundDrawablesWithIntrinsicBounds(0, imgs.get(i), 0, 0);
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (m_onClickListener != null) {
						m_onClickListener.OnClick(v, which);
					}
				}
			});
			// Width 0 with weight 1 gives every entry an equal share of the row.
			entries.addView(entry, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(entries);

		root.addView(button(activity, "保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_cancelListener != null) {
					m_cancelListener.saveFile();
				}
			}
		}));
		root.addView(button(activity, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (m_cancelListener != null) {
					m_cancelListener.onClickCancel();
				}
			}
		}));
		setContentView(root);
	}

	private static Button button(Activity activity, String text, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	public void setOnClickListener(OnClickListener listener) {
		m_onClickListener = listener;
	}

	public void SetDialogCancelListener(GShareDialogCancelListener listener) {
		m_cancelListener = listener;
	}
}
