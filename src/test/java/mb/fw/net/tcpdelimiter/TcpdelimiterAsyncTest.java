/*
 * Runs the shared TcpPairAsyncCases against the delimiter profile in Async mode, giving it the
 * profile, endpoint paths, base ports and newline framing.
 */
package mb.fw.net.tcpdelimiter;

import mb.fw.net.test.TcpPairAsyncCases;

/** application-delimiter.yml + application-delimiter-sim.yml, Async 모드. 전문 끝은 0x0a. */
class TcpdelimiterAsyncTest extends TcpPairAsyncCases {
    protected String profile() { return "delimiter"; }
    protected String key() { return "delimiter"; }
    protected String adaptorPath() { return "/tcp/delimiter"; }
    protected String simPath() { return "/tcp/delimiter"; }
    protected String wire(String text) { return text + "\n"; }
    /**
     * Base ports differ from those of TcpdelimiterSyncTest, so the two classes never bind the same
     * ports.
     */
    protected int httpBase() { return 8160; }
    protected int tcpBase() { return 22110; }
}
