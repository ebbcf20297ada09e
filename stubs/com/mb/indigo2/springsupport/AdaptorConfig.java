/*
 * STAND-IN: the maker's adaptor configuration holder (com.mb.indigo2) is served by no registry.
 * This small replacement keeps only what the network adaptor calls: the process-wide adaptor name.
 */
package com.mb.indigo2.springsupport;

public class AdaptorConfig {

    private static final AdaptorConfig INSTANCE = new AdaptorConfig();

    private volatile String adaptorName;

    public static AdaptorConfig getInstance() {
        return INSTANCE;
    }

    public String getAdaptorName() {
        return adaptorName;
    }

    public void setAdaptorName(String adaptorName) {
        this.adaptorName = adaptorName;
    }
}
