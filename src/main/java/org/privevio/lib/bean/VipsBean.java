/*
 * Gson target for the VIP plan list, where each DataBean has an id, a price and a unit string.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/vips: the VIP plans.
 */
public class VipsBean {

    private int stateCode;
    private List<DataBean> data;

    public int getStateCode() {
        return stateCode;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int id;
        /**
         * Parsed as a double, so any arithmetic on the price carries binary rounding.
         */
        private double price;
        private String unit;

        public int getId() {
            return id;
        }

        public double getPrice() {
            return price;
        }

        public String getUnit() {
            return unit;
        }
    }
}
