/*
 * The order id is an int, unlike the long note ids; data is null when the reply omits it.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/order/create.
 */
public class CreateOrderBean {

    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int id;

        public int getId() {
            return id;
        }
    }
}
