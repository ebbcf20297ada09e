/*
 * STAND-IN: the maker's adaptor settings bean (com.mb.indigo2) is served by no registry.
 * bean.xml defines it; main() reads the same four properties from that file directly.
 */
package com.mb.indigo2.springsupport;

public class AdaptorConfigBean {

    private String adaptorName;
    private String port;
    private String heartBeatInterval;
    private String heartbeatMsgType;

    public String getAdaptorName() {
        return adaptorName;
    }

    public void setAdaptorName(String adaptorName) {
        this.adaptorName = adaptorName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(String heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public String getHeartbeatMsgType() {
        return heartbeatMsgType;
    }

    public void setHeartbeatMsgType(String heartbeatMsgType) {
        this.heartbeatMsgType = heartbeatMsgType;
    }
}
