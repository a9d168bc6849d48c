/*
 * A notification builder that adds four layout resource ids to the base look. fill puts them into
 * the notification intent after the base extras, and parcelling appends them after the base
 * builder's three ints, so both directions depend on calling super first.
 */
package com.ralbelio.pushnotificationservice;

import android.content.Intent;
import android.os.Parcel;

/**
 * A notification shown in the app's own layout: its icon, title and text views by id. A message
 * names it by the builder id it was set under.
 */
public class GPushCustomNotificationBuilder extends GPushBasicNotificationBuilder {
    /**
     * The ids are final and set only by the constructors, so a builder's layout can't change after
     * it is made.
     */
    private final int m_nLayoutId;
    private final int m_nLayoutIconId;
    private final int m_nLayoutTitleId;
    private final int m_nLayoutTextId;

    public GPushCustomNotificationBuilder(int layoutId, int layoutIconId, int layoutTitleId, int layoutTextId) {
        m_nLayoutId = layoutId;
        m_nLayoutIconId = layoutIconId;
        m_nLayoutTitleId = layoutTitleId;
        m_nLayoutTextId = layoutTextId;
    }

    /**
     * super(in) consumes the three base ints first, and the four layout ints follow in the order
     * writeToParcel writes them.
     */
    private GPushCustomNotificationBuilder(Parcel in) {
        super(in);
        m_nLayoutId = in.readInt();
        m_nLayoutIconId = in.readInt();
        m_nLayoutTitleId = in.readInt();
        m_nLayoutTextId = in.readInt();
    }

    @Override
    void fill(Intent intent, boolean silent) {
        // The base extras come first, and the four layout extras come after them in the same
        // intent.
        super.fill(intent, silent);
        intent.putExtra("layout_id", m_nLayoutId);
        intent.putExtra("layout_icon_id", m_nLayoutIconId);
        intent.putExtra("layout_title_id", m_nLayoutTitleId);
        intent.putExtra("layout_text_id", m_nLayoutTextId);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base fields are written first, matching the read order in the Parcel constructor.
        super.writeToParcel(out, flags);
        out.writeInt(m_nLayoutId);
        out.writeInt(m_nLayoutIconId);
        out.writeInt(m_nLayoutTitleId);
        out.writeInt(m_nLayoutTextId);
    }

    /**
     * Declared here so that a parcelled custom builder is rebuilt as this subclass with its layout
     * ids, not as the base builder.
     */
    public static final Creator<GPushCustomNotificationBuilder> CREATOR = new Creator<GPushCustomNotificationBuilder>() {
        @Override
        public GPushCustomNotificationBuilder createFromParcel(Parcel in) {
            return new GPushCustomNotificationBuilder(in);
        }

        @Override
        public GPushCustomNotificationBuilder[] newArray(int size) {
            return new GPushCustomNotificationBuilder[size];
        }
    };
}
