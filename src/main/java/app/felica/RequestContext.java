package app.felica;

/**
 * The card values sent with every center request: hex IDm, card number, IC code (as read and
 * byte-swapped), container issue info, and the block rows read for ic_info.
 */
public final class RequestContext {
    public String idm;
    public String waonNo;
    public String cardVersion;
    public String icCode;
    public String issueInfo;
    /**
     * Block rows in read order, one array per row.
     */
    public byte[][] icInfo;
}
