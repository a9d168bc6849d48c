/*
 * Renders a region picker of CountryCodeModel rows with country name and code, grouped under
 * category headers. Each row compares its own category with the previous row's to decide whether a
 * header shows: the first row is headed with the hot-regions string when its category is "热", and
 * later rows get a header when the category changes. The last row hides its bottom content line.
 * Views are inflated under a light theme and cached in a ViewHolder tag.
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

import com.galmera.gameplus.login.model.CountryCodeModel;
import com.galmera.gameplus.utils.ResourceFinder;

import java.util.ArrayList;

public class RegionAdapter extends BaseAdapter {

    private Context context;
    private String currentRegionCode;

    private ArrayList<CountryCodeModel> regionList;

    public RegionAdapter(Context context, ArrayList<CountryCodeModel> arrayList, String currentRegionCode) {
        this.context = context;
        this.regionList = arrayList;
        this.currentRegionCode = currentRegionCode;
    }

    @Override
    public int getCount() {
        // A null or empty list gives a count of zero.
        if (regionList != null && regionList.size() > 0) {
            return regionList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (regionList != null && regionList.size() > 0) {
            return regionList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated under the light theme; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, ResourceFinder.getStyleId(context, "gl_app_theme_light"));
            convertView = LayoutInflater.from(ctw).inflate(ResourceFinder.getLayoutId(context, "gl_alphalistview_item"),null);
            holder.fistAlphaTextView = convertView.findViewById(ResourceFinder.getId(context, "gl_tai_first_alpha"));
            holder.headLineIv = convertView.findViewById(ResourceFinder.getId(context, "gl_head_line"));
            holder.contentLineIv = convertView.findViewById(ResourceFinder.getId(context, "gl_content_line"));
            holder.nameTextView = convertView.findViewById(ResourceFinder.getId(context, "gl_item_countrycode_name"));
            holder.codeTextView = convertView.findViewById(ResourceFinder.getId(context, "gl_item_countrycode"));
            convertView.setTag(holder);  
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        if (regionList != null && regionList.size() > 0) {
            CountryCodeModel region=regionList.get(position);
            if (region != null && !TextUtils.isEmpty(region.getCountry())) {
                holder.nameTextView.setText(region.getCountry());
                holder.codeTextView.setText(region.getCode());
                // This visibility is provisional: the header logic below overwrites it for every
                // row except a first row whose category is not "热", so only there does matching
                // the current region code decide it.
                if (currentRegionCode != null && currentRegionCode.equals(region.getCode())) {
                    holder.fistAlphaTextView.setVisibility(View.VISIBLE);
                    holder.headLineIv.setVisibility(View.VISIBLE);
                } else {
                    holder.fistAlphaTextView.setVisibility(View.INVISIBLE);
                    holder.headLineIv.setVisibility(View.INVISIBLE);
                }
            }

            CountryCodeModel previousRegion = null;

            // Position 0 has no previous row, so previousRegion stays null and the first-row
            // branch runs.
            if ((position - 1) >= 0) {
                previousRegion = regionList.get(position - 1);
            }

            if (previousRegion == null) {
                if (region.getCategory().equals("热")) {
                    holder.fistAlphaTextView.setVisibility(View.VISIBLE);
                    holder.headLineIv.setVisibility(View.VISIBLE);
                    holder.fistAlphaTextView.setText(context.getResources().getString(ResourceFinder.getStringId(context, "gl_hot_regions")));
                }
            } else {
                // A category change from the previous row starts a new section, e.g. previous "A"
                // and this "B" shows header "B"; with an empty category the header text is left as
                // it was. The same category hides header and head line with GONE so they take no
                // space.
                if (previousRegion != null && !previousRegion.getCategory().equals(region.getCategory())) {
                    holder.fistAlphaTextView.setVisibility(View.VISIBLE);
                    holder.headLineIv.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(region.getCategory())) {
                        holder.fistAlphaTextView.setText(region.getCategory());
                    }
                } else {
                    holder.headLineIv.setVisibility(View.GONE);
                    holder.fistAlphaTextView.setVisibility(View.GONE);
                }
            }
        }

        // Only the last row hides its content line; e.g. with 10 rows, position 9 hides it and
        // positions 0 to 8 show it.
        if (regionList.size() == position + 1) {
            holder.contentLineIv.setVisibility(View.GONE);
        } else {
            holder.contentLineIv.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the name, code and header text views plus the head and content line images of one row.
     */
    class ViewHolder {

        TextView nameTextView, codeTextView, fistAlphaTextView;

        ImageView headLineIv, contentLineIv;
        
    }

}
