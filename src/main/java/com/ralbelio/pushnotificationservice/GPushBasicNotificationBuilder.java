/*
 * A Parcelable description of notification defaults, flags and status bar icon, carried to the
 * push service and written into the notification intent by fill. The Parcel constructor reads the
 * three ints in the same order writeToParcel writes them, and GPushCustomNotificationBuilder
 * appends its own fields after them.
 */
package com.ralbelio.pushnotificationservice;

import android.app.Notification;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the app's notifications look: Notification defaults and flags and the status bar icon.
 */
public class GPushBasicNotificationBuilder implements Parcelable {
    /**
     * All system defaults (sound, vibration, lights) until setNotificationDefaults changes them.
     */
    private int m_nDefaults = Notification.DEFAULT_ALL;
    /**
     * Flags and icon stay -1 until set, and the receiver gets that -1 as is.
     */
    private int m_nFlags = -1;
    private int m_nStatusbarIcon = -1;

    public GPushBasicNotificationBuilder() {
    }

    /**
     * Protected so the custom builder's Parcel constructor can read these three ints before its
     * own.
     */
    protected GPushBasicNotificationBuilder(Parcel in) {
        m_nDefaults = in.readInt();
        m_nFlags = in.readInt();
        m_nStatusbarIcon = in.readInt();
    }

    public void setNotificationDefaults(int defaults) {
        m_nDefaults = defaults;
    }

    public void setNotificationFlags(int flags) {
        m_nFlags = flags;
    }

    public void setStatusbarIcon(int iconId) {
        m_nStatusbarIcon = iconId;
    }

    /**
     * Puts the look into the intent GPushNotificationReceiver reads; a silent one has no defaults.
     */
    void fill(Intent intent, boolean silent) {
        // A silent notification sends 0 defaults, while flags and icon are kept.
        intent.putExtra("notification_defaults", silent ? 0 : m_nDefaults);
        intent.putExtra("notification_flags", m_nFlags);
        intent.putExtra("status_bar_icon_id", m_nStatusbarIcon);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor, since the fields are read back by position.
        out.writeInt(m_nDefaults);
        out.writeInt(m_nFlags);
        out.writeInt(m_nStatusbarIcon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel to rebuild the builder on the service's side of the binder.
     */
    public static final Creator<GPushBasicNotificationBuilder> CREATOR = new Creator<GPushBasicNotificationBuilder>() {
        @Override
        public GPushBasicNotificationBuilder createFromParcel(Parcel in) {
            return new GPushBasicNotificationBuilder(in);
        }

        @Override
        public GPushBasicNotificationBuilder[] newArray(int size) {
            return new GPushBasicNotificationBuilder[size];
        }
    };
}
