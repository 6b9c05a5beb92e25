/*
 * Gson target for the version check: a state code and a DataBean holding the server's version
 * code, its description, a repair flag and repair text.
 */
package org.privevio.lib.bean;

/**
 * Reply of app/version.
 */
public class VersionBean {

    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * The JSON key is the field name vCode; the getter name does not affect it, because Gson
         * maps fields, not getters.
         */
        private int vCode;
        private String description;
        private int repair;
        private String repairDesc;

        public int getVCode() {
            return vCode;
        }

        public String getDescription() {
            return description;
        }

        public int getRepair() {
            return repair;
        }

        public String getRepairDesc() {
            return repairDesc;
        }
    }
}
