package kd.scm.common.helper.multisystemjoint;

/**
 * Stand-in for the joint framework's data channel of a joint run: the channel id and the channel's
 * configured ISC link number.
 */
public class ScDataChannelInfo {
    private final Long channelId;
    private final String iscLinkNumber;

    public ScDataChannelInfo(Long channelId, String iscLinkNumber) {
        this.channelId = channelId;
        this.iscLinkNumber = iscLinkNumber;
    }

    public Long getChannelId() {
        return channelId;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }
}
