/*
 * Feeds TcpPairAsyncCases the fixedlength profile, its adaptor and simulator paths, its own port
 * bases and a wire format for each message.
 */
package mb.fw.net.fixedlength;

import mb.fw.net.test.TcpPairAsyncCases;

/** application-fixedlength.yml + application-fixedlength-sim.yml, Async 모드. 전문은 40 바이트 고정. */
class FixedLengthAsyncTest extends TcpPairAsyncCases {
    protected String profile() { return "fixedlength"; }
    protected String key() { return "fixed-length"; }
    protected String adaptorPath() { return "/tcp/fixedlength"; }
    protected String simPath() { return "/tcp/length"; }
    /**
     * Left-justifies the text and pads it with spaces to 40 characters; %-40s does not cut longer
     * text.
     */
    protected String wire(String text) { return String.format("%-40s", text); }
    protected int httpBase() { return 8170; }
    protected int tcpBase() { return 22120; }
}
