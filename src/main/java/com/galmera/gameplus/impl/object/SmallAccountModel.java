package com.galmera.gameplus.impl.object;

import java.util.List;

/**
 * An account with its small accounts: the master account and the extended ones.
 */
public class SmallAccountModel {
    private final MasterAcc masterAcc;
    private final List<ExtendAccs> extendAccs;

    public SmallAccountModel(MasterAcc masterAcc, List<ExtendAccs> extendAccs) {
        this.masterAcc = masterAcc;
        this.extendAccs = extendAccs;
    }

    public MasterAcc getMasterAcc() {
        return masterAcc;
    }

    public List<ExtendAccs> getExtendAccs() {
        return extendAccs;
    }

    public static class MasterAcc {
        private final String username;

        public MasterAcc(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    /**
     * A small account: its name and the description its owner gave it, which may be empty.
     */
    public static class ExtendAccs {
        private final String accname;
        private final String accdesc;

        public ExtendAccs(String accname, String accdesc) {
            this.accname = accname;
            this.accdesc = accdesc;
        }

        public String getAccname() {
            return accname;
        }

        public String getAccdesc() {
            return accdesc;
        }
    }
}
