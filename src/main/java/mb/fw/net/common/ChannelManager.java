package mb.fw.net.common;

import io.netty.channel.Channel;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel Manager for Load Balancing
 */

public class ChannelManager {
    private static final Logger log = LoggerFactory.getLogger(ChannelManager.class);

    // 인덱스 Set 별로 이어 쓰는 Iterator (인자로 받은 Iterator 를 바꿔도 호출자에게는 돌아가지 않는다)
    private static final Map<Set<Integer>, Iterator<Integer>> iterators = new IdentityHashMap<>();

    /**
     * Round Robin을 이용한 Channel Load Balancing
     *
     * @param indexSet       Channel 인덱스 Set
     * @param indexIterator  Channel 인덱스 Iterator
     * @param channelMap     Channel Map
     * @return               Connected Channel
     */
    public static synchronized Channel getRoundrobinChannel(
            final Set<Integer> indexSet,
            Iterator<Integer> indexIterator,
            final Map<Integer, Channel> channelMap) {

        Channel channel;

        if (indexSet.size() > 1) {
            indexIterator = iterators.getOrDefault(indexSet, indexIterator);
            for (int loop = indexSet.size(); loop > 0; --loop) {
                if (!indexIterator.hasNext()) {
                    indexIterator = indexSet.iterator();
                    iterators.put(indexSet, indexIterator);
                }
                channel = channelMap.get(indexIterator.next());

                if (channel != null && channel.isActive()) {
                    log.info("Connected Channel ==> " + channel);
                    return channel;
                } else {
                    log.info("Channel is not Connected ==> " + channel);
                }
            }
            return null;
        } else {
            // 채널이 하나뿐이면 인덱스 1의 채널을 사용
            return channelMap.get(1);
        }
    }
}
