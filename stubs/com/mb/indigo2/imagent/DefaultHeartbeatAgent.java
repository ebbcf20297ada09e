/*
 * STAND-IN: the maker's management-agent heartbeat (com.mb.indigo2) is served by no registry and
 * its management server is not rebuilt here. This plain stand-in only logs one heartbeat per run
 * for the adaptor named in AdaptorConfig.
 */
package com.mb.indigo2.imagent;

import com.mb.indigo2.springsupport.AdaptorConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHeartbeatAgent implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(DefaultHeartbeatAgent.class);

    @Override
    public void run() {
        log.info("[HEARTBEAT] {} standby alive", AdaptorConfig.getInstance().getAdaptorName());
    }
}
