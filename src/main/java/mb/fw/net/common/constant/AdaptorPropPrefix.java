/*
 * Holds the configuration key prefixes for each adaptor type as constants. Each one is one of two
 * roots with a dotted segment added, so changing a root moves every key built on it.
 */
package mb.fw.net.common.constant;

/**
 * Network Adaptor 설정 prefix 관리 Class
 */
public class AdaptorPropPrefix {

    /**
     * Root for the running adaptors. The prefixes below build on it, except the TEST_ ones.
     */
    public static final String DEFAULT_PREFIX_ADAPTOR = "network.adaptor";
    /**
     * Root for the simulator settings. Only the TEST_ prefixes build on it.
     */
    public static final String DEFAULT_PREFIX_SIMULATOR = "network.simulator";

    public static final String CMS_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".kftc-file.cms";
    public static final String CMS_SERVER_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".kftc-file.cmsserver";
    public static final String BATCH_SERVER_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".kftc-file.batchserver";
    public static final String CMS_ADAPTOR_BAK_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".kftc-file.cmsbak";
    public static final String BATCH_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".kftc-file.batch";
    public static final String BATCH_ADAPTOR_BAK_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".kftc-file.batchbak";
    public static final String TCP_PROXY_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".proxy.tcp";
    public static final String SWAGGER_OPTION_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".swagger";
    public static final String MCIREST_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".provider.rest";
    public static final String HTTPCALL_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".call.http";
    public static final String LOGGING_REST_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".provider.log";

    /**
     * The TEST_ prefixes repeat the tcp-message suffixes of the adaptor prefixes under the
     * simulator root, so each simulator can share a property layout with its adaptor.
     */
    public static final String TCP_LENGTH_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".tcp-message.length";
    public static final String TEST_TCP_LENGTH_ADAPTOR_PREFIX = DEFAULT_PREFIX_SIMULATOR + ".tcp-message.length";
    public static final String TEST_FIXED_LENGTH_ADAPTOR_PREFIX = DEFAULT_PREFIX_SIMULATOR + ".tcp-message.fixed-length";
    public static final String TEST_DELIMITER_ADAPTOR_PREFIX = DEFAULT_PREFIX_SIMULATOR + ".tcp-message.delimiter";
    public static final String TCP_DELIMITER_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".tcp-message.delimiter";
    public static final String TCP_FIXED_LENGTH_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".tcp-message.fixed-length";
    public static final String RADAR_ADAPTOR_PREFIX = DEFAULT_PREFIX_ADAPTOR + ".tcp-message.radar";


}
