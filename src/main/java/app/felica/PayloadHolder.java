/*
 * Holds one operation's outcome (flag, code, message), an IcCardResult for item data, and a
 * RequestContext for the request, with every card field starting as null.
 */
package app.felica;

/**
 * 処理結果と要求情報を保持するクラス。
 */
public final class PayloadHolder {
    /** 要求情報 */
    public final RequestContext request;

    /**
     * Starts false, with code 0 and a null message. These fields are public and mutable, so
     * callers set them directly.
     */
    public boolean hasResult;
    public int resultCode;
    public String message;
    public final IcCardResult items;

    public PayloadHolder() {
        this.hasResult = false;
        this.resultCode = 0;
        this.message = null;

        this.items = new IcCardResult();

        // The request reference is final, but its fields stay mutable. They are all nulled here so
        // unset card data reads as null.
        RequestContext r = new RequestContext();
        r.idm = null;
        r.waonNo = null;
        r.cardVersion = null;
        r.icCode = null;
        r.issueInfo = null;
        r.icInfo = null;
        this.request = r;
    }
}
