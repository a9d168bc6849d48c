/*
 * Lists a master account followed by its extended accounts from a SmallAccountModel, so the count
 * is the extended list size plus one. Row 0 shows the master username; row n shows extended
 * account n-1 by its description, falling back to its name when the description is empty. The
 * selected row, tracked in a position map that setSelectPosition rebuilds and the constructor sets
 * to 0, shows an arrow and an emphasized text style.
 */
package com.galmera.gameplus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.gameplus.impl.object.SmallAccountModel;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.TextViewHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmallAccountAdapter extends BaseAdapter {

	Context context;
	SmallAccountModel smallAccountModel;
	/**
	 * Selection flags per row, unboxed in getView, so each shown position needs an entry.
	 */
	private Map<Integer, Boolean> isSelected;

	public SmallAccountAdapter(Context context, SmallAccountModel smallAccountModel) {
		this.context = context;
		this.smallAccountModel = smallAccountModel;
		isSelected = new HashMap<Integer, Boolean>();
		setSelectPosition(0);
	}

	/**
	 * Covers indices 0 to the extended size inclusive, matching getCount's extra master row; e.g.
	 * two extended accounts and selectPosition 2 give {0:false, 1:false, 2:true}.
	 */
	public void setSelectPosition(int selectPosition) {
		for (int i = 0; i < smallAccountModel.getExtendAccs().size() + 1; i++) {
			if (i == selectPosition) {
				isSelected.put(selectPosition, true);
			} else {
				isSelected.put(i, false);
			}
		}
	}

	@Override
	public int getCount() {
		return smallAccountModel.getExtendAccs().size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(context, ResourceFinder.getStyleId(context, "gl_app_theme_light"));
		SmallAccountViewHolder holder = null;
		if(null == convertView) {
			convertView = LayoutInflater.from(ctw).inflate(ResourceFinder.getLayoutId(context, "gl_small_account_item"), null);
			holder = new SmallAccountViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (SmallAccountViewHolder) convertView.getTag();
		}
		if (position == 0) {
			holder.content.setText(smallAccountModel.getMasterAcc().getUsername());
		} else {
			// Rows after 0 are offset by one into the extended list, e.g. position 1 reads index
			// 0.
			List<SmallAccountModel.ExtendAccs> extendAccs = smallAccountModel.getExtendAccs();
			String accdesc = extendAccs.get(position - 1).getAccdesc();
			String accnameRealStr = "";
			if (TextUtils.isEmpty(accdesc)) {
				accnameRealStr = smallAccountModel.getExtendAccs().get(position - 1).getAccname();
			} else {
				accnameRealStr = accdesc;
			}
			holder.content.setText(accnameRealStr);
		}
		// Arrow visibility and text style are reset on every bind because views are recycled.
		if (isSelected.get(position)) {
			holder.arrow.setVisibility(View.VISIBLE);
			TextViewHelper.setTextAppearance(ctw, holder.content, ResourceFinder.getStyleId(ctw, "gl_important_txt1_light"));

		} else {
			holder.arrow.setVisibility(View.GONE);
			TextViewHelper.setTextAppearance(ctw, holder.content, ResourceFinder.getStyleId(ctw, "gl_input_txt_light"));
		}
		return convertView;
	}

	private class SmallAccountViewHolder {

		ImageView arrow;

		TextView content;

		public SmallAccountViewHolder(View view) {
			arrow = view.findViewById(ResourceFinder.getId(view.getContext(), "iv_select_arrow"));
			content = view.findViewById(ResourceFinder.getId(view.getContext(),"tv_small_account"));
		}
	}
}
