package com.galmera.gameplus.impl.object;

import java.util.List;

/**
 * The accounts that can log in again at once: a guest (by guest id) or a phone.
 */
public class QuickLoginModel {
    private final List<QuickArray> quickArray;

    public QuickLoginModel(List<QuickArray> quickArray) {
        this.quickArray = quickArray;
    }

    public List<QuickArray> getQuickArray() {
        return quickArray;
    }

    public static class QuickArray {
        private final String guestId;
        private final String phoneStr;

        public QuickArray(String guestId, String phoneStr) {
            this.guestId = guestId;
            this.phoneStr = phoneStr;
        }

        public String getGuestId() {
            return guestId;
        }

        public String getPhoneStr() {
            return phoneStr;
        }
    }
}
