/*
 * Lists saved quick-login entries from a QuickLoginModel, each shown as a phone string or a
 * shortened guest id, with the selected row drawn in an emphasized text style. Selection lives in
 * a position-to-boolean map that setSelectPosition rebuilds, and the constructor selects row 0.
 * Tapping a row's arrow reports that row's position to the DeleteQuickLoginCallback through a
 * NoFastClickListener.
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

import com.galmera.gameplus.callback.DeleteQuickLoginCallback;
import com.galmera.gameplus.impl.object.QuickLoginModel;
import com.galmera.gameplus.listener.NoFastClickListener;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.TextViewHelper;

import java.util.HashMap;
import java.util.Map;

public class QuickLoginAdapter extends BaseAdapter {

    Context context;
    QuickLoginModel quickLoginModel;
    /**
     * Selection flags keyed by row position; getView unboxes them, so each shown position needs an
     * entry, which setSelectPosition writes for indices 0 to size-1.
     */
    private Map<Integer, Boolean> isSelected;
    private DeleteQuickLoginCallback callback;

    public QuickLoginAdapter(Context context, QuickLoginModel quickLoginModel,DeleteQuickLoginCallback callback) {
        this.context = context;
        this.quickLoginModel = quickLoginModel;
        isSelected = new HashMap<Integer, Boolean>();
        this.callback=callback;
        setSelectPosition(0);
    }

    /**
     * Sets only selectPosition to true and every other index below the current list size to false;
     * e.g. with three entries and selectPosition 1 the map becomes {0:false, 1:true, 2:false}. A
     * position outside that range sets none true, entries above the size are not removed, and no
     * notifyDataSetChanged call is made here.
     */
    public void setSelectPosition(int selectPosition) {
        for (int i = 0; i < quickLoginModel.getQuickArray().size(); i++) {
            if (i == selectPosition) {
                isSelected.put(selectPosition, true);
            } else {
                isSelected.put(i, false);
            }
        }
    }

    @Override
    public int getCount() {
        // The count follows the model's list directly, so the selection map has to be rebuilt when
        // that list grows.
        return quickLoginModel.getQuickArray().size();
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
        // A light-theme wrapper is built on each bind so inflation and the style lookups below
        // resolve against that theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, ResourceFinder.getStyleId(context, "gl_app_theme_light"));
        QuickLoginViewHolder holder = null;
        if(null == convertView) {
            convertView = LayoutInflater.from(ctw).inflate(ResourceFinder.getLayoutId(context, "gl_quick_login_item"), null);
            holder = new QuickLoginViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (QuickLoginViewHolder) convertView.getTag();
        }
        String guestId = quickLoginModel.getQuickArray().get(position).getGuestId();
        // Entries without a guest id show the phone string. Guest ids longer than four characters
        // show a guest label plus the last four characters, e.g. "ab123456" shows "游客 3456";
        // shorter ones show the label and the whole id.
        if( TextUtils.isEmpty(guestId)){
            String phoneStr=quickLoginModel.getQuickArray().get(position).getPhoneStr();
            holder.phoneNumber.setText(phoneStr);
        }else {
            if(guestId.length()>4){
                holder.phoneNumber.setText("游客 "+guestId.substring(guestId.length()-4,guestId.length()));
            }else {
                holder.phoneNumber.setText("游客 "+guestId);
            }
        }

        // Selected rows get the important text style, others the body style; both are reapplied on
        // every bind because views are recycled.
        if (isSelected.get(position)) {
            TextViewHelper.setTextAppearance(ctw, holder.phoneNumber, ResourceFinder.getStyleId(ctw, "gl_important_txt1_light"));

        } else {
            TextViewHelper.setTextAppearance(ctw, holder.phoneNumber, ResourceFinder.getStyleId(ctw, "gl_body_txt1_light"));
        }
        // A new listener per bind captures this row's final position.
        holder.arrow.setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                callback.onClick(position);
            }
        });
        return convertView;
    }

    /**
     * Looks up the arrow and label views once per inflated row.
     */
    private class QuickLoginViewHolder {

        ImageView arrow;

        TextView phoneNumber;

        public QuickLoginViewHolder(View view) {
            arrow = view.findViewById(ResourceFinder.getId(view.getContext(), "iv_quick_login_select_arrow"));
            phoneNumber = view.findViewById(ResourceFinder.getId(view.getContext(), "tv_quick_login_phone_number"));
        }
    }
}
