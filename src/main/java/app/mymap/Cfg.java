/*
 * The payee the app is built with: the raw Swish and Vipps/MobilePay numbers that Pay checks and
 * normalises. Empty means none, and Pay then hides that payment.
 */
package app.mymap;

final class Cfg {
    /** Set the payee's numbers here before building, e.g. "070-123 45 67". */
    static String swish = "", vipps = "";

    private Cfg() {}

    static String swishRaw() { return swish; }
    static String vippsRaw() { return vipps; }
}
