/*
 * A plain holder that Gson fills by field name, so renaming a field breaks the mapping; fields
 * absent from the reply stay null, the hits list included.
 */
package com.mellario.camerafind.bean;

import java.util.List;

/**
 * The registry query's reply, as Gson reads it: data.hits[].organizationName.
 */
public class ResultBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<HitsBean> hits;

        public List<HitsBean> getHits() {
            return hits;
        }
    }

    public static class HitsBean {
        private String organizationName;

        public String getOrganizationName() {
            return organizationName;
        }
    }
}
