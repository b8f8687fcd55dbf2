/*
 * Holds the numeric command ids of the SMGP protocol and the tag numbers of its optional TLV
 * fields. The connection code compares these ids with the command id read from each incoming
 * packet.
 */
package com.calvolia.wireless.sms.smgp;

public class CommandType {
    public static final int SMGP_CONNECT = 0x00000001;
    /**
     * Each response id is its request id with the top bit 0x80000000 set. As a Java int this is
     * negative, so SMGP_CONNECT_RESP equals -2147483647. The receive loop tests that bit to tell
     * responses from gateway-initiated requests.
     */
    public static final int SMGP_CONNECT_RESP = 0x80000001;
    public static final int SMGP_SUBMIT = 0x00000002;
    public static final int SMGP_SUBMIT_RESP = 0x80000002;
    public static final int SMGP_DELIVER = 0x00000003;
    public static final int SMGP_DELIVER_RESP = 0x80000003;
    public static final int SMGP_ACTIVE_TEST = 0x00000004;
    public static final int SMGP_ACTIVE_TEST_RESP = 0x80000004;
    public static final int SMGP_FORWARD = 0x00000005;
    public static final int SMGP_FORWARD_RESP = 0x80000005;
    public static final int SMGP_TERMINATE = 0x00000006;
    public static final int SMGP_TERMINATE_RESP = 0x80000006;
    public static final int SMGP_QUERY = 0x00000007;
    public static final int SMGP_QUERY_RESP = 0x80000007;

    /**
     * TLV tags numbered one after another from 0x0001 to 0x0012, each constant carrying its wire
     * tag value.
     */
    public enum Tlv {
        SMGP_TLV_TP_PID(0x0001),
        SMGP_TLV_TP_UDHI(0x0002),
        SMGP_TLV_LINKID(0x0003),
        SMGP_TLV_CHARGEUSERTYPE(0x0004),
        SMGP_TLV_CHARGETERMTYPE(0x0005),
        SMGP_TLV_CHARGETERMPSEUDO(0x0006),
        SMGP_TLV_DESTTERMTYPE(0x0007),
        SMGP_TLV_DESTTERMPSEUDO(0x0008),
        SMGP_TLV_PKTOTAL(0x0009),
        SMGP_TLV_PKNUMBER(0x000A),
        SMGP_TLV_SUBMITMSGTYPE(0x000B),
        SMGP_TLV_SPDEALRESLT(0x000C),
        SMGP_TLV_SRCTERMTYPE(0x000D),
        SMGP_TLV_SRCTERMPSEUDO(0x000E),
        SMGP_TLV_NODESCOUNT(0x000F),
        SMGP_TLV_MSGSRC(0x0010),
        SMGP_TLV_SRCTYPE(0x0011),
        SMGP_TLV_MSERVICEID(0x0012);

        Tlv(int id) {
            this.id = id;
        }

        /**
         * The zero initializer runs before the constructor body, so every constant ends up holding
         * the id passed to it.
         */
        private int id = 0x0000;

        public int getid() {
            return id;
        }
    }
}
