/*
 * Supplies rows for a list of login options, each row a text view whose top icon and label come
 * from a LoginIconModel. getView inflates the row layout only for new views and caches its views
 * in a holder stored as the view tag. A tap on a label hands that model's button text to the
 * TextInItemClickListener given at construction. A null list gives an empty adapter.
 */
package com.galmera.gameplus.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmera.gameplus.listener.TextInItemClickListener;
import com.galmera.gameplus.login.model.LoginIconModel;
import com.galmera.gameplus.utils.ResourceFinder;

import java.util.ArrayList;

public class LoginIconAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<LoginIconModel> iconList;
    private TextInItemClickListener listener;

    public LoginIconAdapter(Context context, ArrayList<LoginIconModel> iconList, TextInItemClickListener listener) {
        this.context = context;
        this.iconList = iconList;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (iconList != null) {
            return iconList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (iconList != null && iconList.size() > 0) {
            return iconList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LoginIconViewHolder holder = null;
        // Only new rows are inflated and looked up; recycled rows reuse the holder saved in their
        // tag.
        if(convertView == null){
            holder = new LoginIconViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourceFinder.getLayoutId(context,"gl_login_icon_item"),null);
            holder.tvLoginIcon = convertView.findViewById(ResourceFinder.getId(context,"tv_login_name"));
            holder.divider = convertView.findViewById(ResourceFinder.getId(context,"view_login_mode_divider"));
            convertView.setTag(holder);
        } else {
            holder = (LoginIconViewHolder) convertView.getTag();
        }

        if (iconList != null && iconList.size() > 0 && iconList.get(position) != null) {
            final LoginIconModel dataIcon =  iconList.get(position);
            if (dataIcon != null) {
                // Index 1 of the compound drawables is the top drawable. The icon is swapped only
                // when the layout already has one, and the new drawable takes the old bounds
                // because setCompoundDrawables draws with whatever bounds are set rather than
                // intrinsic ones.
                Drawable[] compoundDrawables = holder.tvLoginIcon.getCompoundDrawables();
                if (compoundDrawables[1] != null &&
                        dataIcon.getLoginIconName() != null && !dataIcon.getLoginIconName().equals("")) {
                    Rect bounds = compoundDrawables[1].getBounds();
                    Drawable drawable = context.getResources().getDrawable(ResourceFinder.getDrawableId(context, dataIcon.getLoginIconName()));
                    drawable.setBounds(bounds);
                    holder.tvLoginIcon.setCompoundDrawables(null, drawable, null, null);
                }
                holder.tvLoginIcon.setText(dataIcon.getLoginIconBtText());
                // The listener is replaced on every bind, so a recycled view reports its current
                // row's text; null or empty text is not forwarded.
                holder.tvLoginIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dataIcon.getLoginIconBtText() != null && !dataIcon.getLoginIconBtText().equals("")) {
                            listener.onTextClick(dataIcon.getLoginIconBtText());
                        }
                    }
                });
                // Only rows after the first show the divider.
                if (position > 0) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Caches the label and divider views of one row.
     */
    static class LoginIconViewHolder {
        TextView tvLoginIcon;
        View divider;
    }

}
