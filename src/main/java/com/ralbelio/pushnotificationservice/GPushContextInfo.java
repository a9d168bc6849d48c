/*
 * Identifies the calling app to the push service: package, entry class, app id and version. It
 * travels over the binder as a Parcelable, and the service matches or creates the app's entry by
 * m_strAppID, then overwrites the other three fields from it.
 */
package com.ralbelio.pushnotificationservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names the app a push service call is for.
 */
public class GPushContextInfo implements Parcelable {
    /**
     * Public fields that the caller fills in before each service call.
     */
    public String m_strPackageName;
    public String m_strClassName;
    public String m_strAppID;
    public String m_strAppVersion;

    public GPushContextInfo() {
    }

    /**
     * Reads the four strings in the order writeToParcel writes them. A null written is read back
     * as null.
     */
    private GPushContextInfo(Parcel in) {
        m_strPackageName = in.readString();
        m_strClassName = in.readString();
        m_strAppID = in.readString();
        m_strAppVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here defines the parcel layout the private constructor reads.
        out.writeString(m_strPackageName);
        out.writeString(m_strClassName);
        out.writeString(m_strAppID);
        out.writeString(m_strAppVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GPushContextInfo> CREATOR = new Creator<GPushContextInfo>() {
        @Override
        public GPushContextInfo createFromParcel(Parcel in) {
            return new GPushContextInfo(in);
        }

        @Override
        public GPushContextInfo[] newArray(int size) {
            return new GPushContextInfo[size];
        }
    };
}
