/*
 * Checked exception for carrier SMS protocol errors that carries a numeric error code and a
 * readable description (innermsg) alongside the raw message held by Exception. The one-argument
 * constructor keeps the message as the description and leaves the code at 0. The two-argument
 * constructor stores both values and then calls parserError. parserError first picks a description
 * from the code table, then lets a recognised status-report prefix in the message override it.
 * getMessage keeps returning the raw message, so callers wanting the translated text must use
 * getInnermsg; the setters change fields afterwards without re-running any translation.
 */
package com.calvolia.wireless.sms.exception;

/**
 * 运营商协议的异常
 */
public class SMSException extends Exception {
    /**
     * Fixed serial version so serialized instances stay readable across recompiles, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -5969369249382196640L;
    /**
     * 错误代码
     */
    private int code = 0;
    /**
     * Description text for callers; the empty default is replaced by every constructor before the
     * object is visible.
     */
    private String innermsg = "";

    /**
     * Code stays 0 and parserError is not called, so status prefixes such as EXPIRED are not
     * translated on this path.
     */
    public SMSException(String message) {
        super(message);

        // Until setInnermsg is called, getInnermsg and getMessage return the same text here.
        this.innermsg = message;
    }

    /**
     * Constructor that also translates the code and the message into a fuller description.
     */
    public SMSException(String message, int code) {
        super(message);
        this.innermsg = message;
        this.code = code;

        // Must run after both assignments because it overwrites innermsg. When neither the code
        // nor the message prefix is recognised, innermsg stays the raw message, e.g. new
        // SMSException("hello", 200) leaves innermsg as "hello". A null message makes the
        // toUpperCase calls inside throw NullPointerException from this constructor.
        parserError(message, code);
    }

    /**
     * 按错误代码生成描述信息，若消息以状态报告前缀开头则改用该前缀对应的描述
     * @param msg
     * @param code
     */
    private void parserError(String msg, int code) {
        // Exact-match chain: at most one branch fires, and the result is "错误代码：" plus the code
        // plus a fixed description. For example, code 3 gives the login-password description.
        // Codes with no branch leave innermsg untouched, including 0, 15 to 42, 50, 96 to 100,
        // 112, 114 to 147 and 149. Among larger values, only 9999, 97014, 99200 and 99201 have a
        // branch.
        if (code == 1) {
            this.innermsg = "错误代码：" + code + " 错误描述：消息结构错误:检查所发送消息的各个字段值是否符合协议要求。";
        } else if (code == 2) {
            this.innermsg = "错误代码：" + code + " 错误描述：非法源地址:SPID非法，查找不到对应的帐号信息，查看SPID是否有效的";
        } else if (code == 3) {
            this.innermsg = "错误代码：" + code + " 错误描述：认证错误:登录密码错误，取得正确的密码重新登录";
        } else if (code == 4) {
            this.innermsg = "错误代码：" + code + " 错误描述：版本太高";
        } else if (code == 5) {
            this.innermsg = "错误代码：" + code + " 错误描述：资费代码错";
        } else if (code == 6) {
            this.innermsg = "错误代码：" + code + " 错误描述：超过最大信息长";
        } else if (code == 7) {
            this.innermsg = "错误代码：" + code + " 错误描述：业务代码错";
        } else if (code == 8) {
            this.innermsg = "错误代码：" + code + " 错误描述：流量控制错";
        } else if (code == 9) {
            this.innermsg = "错误代码：" + code + " 错误描述：本网关不负责此计费号码（没有路由）";
        } else if (code == 10) {
            this.innermsg = "错误代码：" + code + " 错误描述：企业网关消息SP发送消息主叫号码鉴权失败(或SP接收消息被叫号码鉴权失败)接口没有登陆";
        } else if (code == 11) {
            this.innermsg = "错误代码：" + code + " 错误描述：Msg_src错";
        } else if (code == 12) {
            this.innermsg = "错误代码：" + code + " 错误描述：计费地址错";
        } else if (code == 13) {
            this.innermsg = "错误代码：" + code + " 错误描述：目的地址错";
        } else if (code == 14) {
            this.innermsg = "错误代码：" + code + " 错误描述：禁止发送WAP PUSH消息。";
        } else if (code == 43) {
            this.innermsg = "错误代码：" + code + " 错误描述：异网发送鉴权失败";
        } else if (code == 44) {
            this.innermsg = "错误代码：" + code + " 错误描述：消息发送不在有效时间段内";
        } else if (code == 45) {
            this.innermsg = "错误代码：" + code + " 错误描述：超出每月最大发送量";
        } else if (code == 46) {
            this.innermsg = "错误代码：" + code + " 错误描述：超出每日最大发送量";
        } else if (code == 47) {
            this.innermsg = "错误代码：" + code + " 错误描述：超出每月最大群发数";
        } else if (code == 48) {
            this.innermsg = "错误代码：" + code + " 错误描述：超出每日最大群发数";
        } else if (code == 49) {
            this.innermsg = "错误代码：" + code + " 错误描述：超出单次最大群发数";
        } else if (code == 51) {
            this.innermsg = "错误代码：" + code + " 错误描述：尚未建立连接";
        } else if (code == 52) {
            this.innermsg = "错误代码：" + code + " 错误描述：尚未成功登录";
        } else if (code == 53) {
            this.innermsg = "错误代码：" + code + " 错误描述：发送消息失败";
        } else if (code == 54) {
            this.innermsg = "错误代码：" + code + " 错误描述：超时未接收到响应消息";
        } else if (code == 55) {
            this.innermsg = "错误代码：" + code + " 错误描述：超过系统接口数";
        } else if (code == 56) {
            this.innermsg = "错误代码：" + code + " 错误描述：超过帐号设置接口数";
        } else if (code == 57) {
            this.innermsg = "错误代码：" + code + " 错误描述：企业用户登录IP错误";
        } else if (code == 58) {
            this.innermsg = "错误代码：" + code + " 错误描述：创建soap处理线程失败";
        } else if (code == 59) {
            this.innermsg = "错误代码：" + code + " 错误描述：存储消息保存到数据库失败 或者加入到moresenddb消息队列失败";
        } else if (code == 60) {
            this.innermsg = "错误代码：" + code + " 错误描述：登录帐号并非属于登录的PROXY";
        } else if (code == 61) {
            this.innermsg = "错误代码：" + code + " 错误描述：有效时间已经过期";
        } else if (code == 62) {
            this.innermsg = "错误代码：" + code + " 错误描述：定时发送时间已经过期";
        } else if (code == 63) {
            this.innermsg = "错误代码：" + code + " 错误描述：不能识别的FeeType";
        } else if (code == 64) {
            this.innermsg = "错误代码：" + code + " 错误描述：发送服务源地址鉴权失败";
        } else if (code == 65) {
            this.innermsg = "错误代码：" + code + " 错误描述：发送服务目的地址鉴权失败";
        } else if (code == 66) {
            this.innermsg = "错误代码：" + code + " 错误描述：接收服务源地址鉴权失败";
        } else if (code == 67) {
            this.innermsg = "错误代码：" + code + " 错误描述：接收服务目的地址鉴权失败";
        } else if (code == 68) {
            this.innermsg = "错误代码：" + code + " 错误描述：用户鉴权失败";
        } else if (code == 69) {
            this.innermsg = "错误代码：" + code + " 错误描述：此用户为黑名单用户";
        } else if (code == 70) {
            this.innermsg = "错误代码：" + code + " 错误描述：网络断连或目的设备关闭接口非法SPID";
        } else if (code == 71) {
            this.innermsg = "错误代码：" + code + " 错误描述：超过最大节点数";
        } else if (code == 72) {
            this.innermsg = "错误代码：" + code + " 错误描述：找不到路由";
        } else if (code == 73) {
            this.innermsg = "错误代码：" + code + " 错误描述：等待应答超时";
        } else if (code == 74) {
            this.innermsg = "错误代码：" + code + " 错误描述：送SCP失败";
        } else if (code == 75) {
            this.innermsg = "错误代码：" + code + " 错误描述：送SCP鉴权等待应答超时";
        } else if (code == 76) {
            this.innermsg = "错误代码：" + code + " 错误描述：信息安全鉴权失败";
        } else if (code == 77) {
            this.innermsg = "错误代码：" + code + " 错误描述：超过最大Submit提交数";
        } else if (code == 78) {
            this.innermsg = "错误代码：" + code + " 错误描述：SPID 为空";
        } else if (code == 79) {
            this.innermsg = "错误代码：" + code + " 错误描述：业务类型为空";
        } else if (code == 80) {
            this.innermsg = "错误代码：" + code + " 错误描述：CPCode错误";
        } else if (code == 81) {
            this.innermsg = "错误代码：" + code + " 错误描述：发送接收接口重复";
        } else if (code == 82) {
            this.innermsg = "错误代码：" + code + " 错误描述：循环路由";
        } else if (code == 83) {
            this.innermsg = "错误代码：" + code + " 错误描述：超过接收侧短消息MTU";
        } else if (code == 84) {
            this.innermsg = "错误代码：" + code + " 错误描述：送DSMP重发失败";
        } else if (code == 85) {
            this.innermsg = "错误代码：" + code + " 错误描述：DSMP系统忙重发";
        } else if (code == 86) {
            this.innermsg = "错误代码：" + code + " 错误描述：DSMP系统忙，且缓存满重发";
        } else if (code == 87) {
            this.innermsg = "错误代码：" + code + " 错误描述：DSMP流控重发";
        } else if (code == 88) {
            this.innermsg = "错误代码：" + code + " 错误描述：等DSMP应答超时重发";
        } else if (code == 89) {
            this.innermsg = "错误代码：" + code + " 错误描述：DSMP等待实体不足";
        } else if (code == 90) {
            this.innermsg = "错误代码：" + code + " 错误描述：SGIP消息等待处理";
        } else if (code == 91) {
            this.innermsg = "错误代码：" + code + " 错误描述：SGIP协议状态报告请求标识错误";
        } else if (code == 92) {
            this.innermsg = "错误代码：" + code + " 错误描述：SGIP协议MT标识错";
        } else if (code == 93) {
            this.innermsg = "错误代码：" + code + " 错误描述：SGIP协议SP节点编号错";
        } else if (code == 94) {
            this.innermsg = "错误代码：" + code + " 错误描述：没有配置帐号";
        } else if (code == 95) {
            this.innermsg = "错误代码：" + code + " 错误描述：等待实体不够";
        } else if (code == 101) {
            this.innermsg = "错误代码：" + code + " 错误描述：SMType错误";
        } else if (code == 102) {
            this.innermsg = "错误代码：" + code + " 错误描述：PRI优先级错误";
        } else if (code == 103) {
            this.innermsg = "错误代码：" + code + " 错误描述：FixFee错误";
        } else if (code == 104) {
            this.innermsg = "错误代码：" + code + " 错误描述：MsgFormat错误";
        } else if (code == 105) {
            this.innermsg = "错误代码：" + code + " 错误描述：余额不足";
        } else if (code == 106) {
            this.innermsg = "错误代码：" + code + " 错误描述：帐户不存在";
        } else if (code == 107) {
            this.innermsg = "错误代码：" + code + " 错误描述：非注册SP";
        } else if (code == 108) {
            this.innermsg = "错误代码：" + code + " 错误描述：帐户不可用";
        } else if (code == 109) {
            this.innermsg = "错误代码：" + code + " 错误描述：发送”查询用户状态”消息给PSC时产生失败";
        } else if (code == 110) {
            this.innermsg = "错误代码：" + code + " 错误描述：PSC返回”查询用户状态应答”超时";
        } else if (code == 111) {
            this.innermsg = "错误代码：" + code + " 错误描述：业务不存在或梦网拥堵";
        } else if (code == 113) {
            this.innermsg = "错误代码：" + code + " 错误描述：SP不存在";
        } else if (code == 148) {
            this.innermsg = "错误代码：" + code + " 错误描述：黑名单鉴权";
        } else if (code == 150) {
            this.innermsg = "错误代码：" + code + " 错误描述：白名单鉴权";
        } else if (code == 97014) {
            this.innermsg = "错误代码：" + code + " 错误描述：企业网关扩展消息不能使用加密端口之外的端口";
        } else if (code == 99200) {
            this.innermsg = "错误代码：" + code + " 错误描述：扩展号码非法";
        } else if (code == 99201) {
            this.innermsg = "错误代码：" + code + " 错误描述：达到注册号码最大数";
        } else if (code == 9999) {
            this.innermsg = "错误代码：" + code + " 错误描述：黑白名单鉴权失败";
        }

        // Runs after the code table regardless of its outcome, so a matching message prefix
        // replaces any code-based description. Matching is done on the upper-cased message, so
        // "expired" and "Expired" both match. The first matching branch wins.
        if (msg.toUpperCase().startsWith("EXPIRED")) {
            // The first seven prefixes produce fixed text that drops the rest of the message. For
            // example, "expired 12:00" becomes "EXPIRED 短信过期未投递".
            this.innermsg = "EXPIRED 短信过期未投递";
        } else if (msg.toUpperCase().startsWith("DELETED")) {
            this.innermsg = "DELETED 短信被删除";
        } else if (msg.toUpperCase().startsWith("UNDELIVERABLE")) {
            this.innermsg = "UNDELIVERABLE 短信无法被投递";
        } else if (msg.toUpperCase().startsWith("ACCEPTED")) {
            this.innermsg = "ACCEPTED 短信被接收";
        } else if (msg.toUpperCase().startsWith("UNKNOWN")) {
            this.innermsg = "UNKNOWN 短信状态未知";
        } else if (msg.toUpperCase().startsWith("REJECTED")) {
            this.innermsg = "REJECTED 短信被拒绝";
        } else if (msg.toUpperCase().startsWith("NOROUTE")) {
            this.innermsg = "NOROUTE 查找路由失败";
        } else if (msg.toUpperCase().startsWith("MA:")) {
            this.innermsg = msg + " SMSC不返回响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("MB:")) {
            this.innermsg = msg + " SMSC返回错误响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("MC:")) {
            this.innermsg = msg + " 没有从SMSC处接收到状态报告时的状态报告";
        } else if (msg.toUpperCase().startsWith("CA:")) {
            this.innermsg = msg + " SCP不返回响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("CB:")) {
            this.innermsg = msg + " SCP返回错误响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("DA:")) {
            this.innermsg = msg + " DSMP不返回响应消息时的状态报";
        } else if (msg.toUpperCase().startsWith("DB:")) {
            this.innermsg = msg + " DSMP返回错误响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("SA:")) {
            this.innermsg = msg + " SP不返回响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("SB:")) {
            this.innermsg = msg + " SP返回错误响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("IA:")) {
            this.innermsg = msg + " 下一级ISMG不返回响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("IB:0199")) {
            this.innermsg = msg + " 下一级ISMG返回错误响应消息时的状态报告";
        } else if (msg.toUpperCase().startsWith("IB:0119")) {
            this.innermsg = msg + " 梦网转发到外地网关，外地网关接收出错所致，如外地网关队列满等问题";
        } else if (msg.toUpperCase().startsWith("IB:")) {
            this.innermsg = msg + " 用户鉴权失败的错误，用户停机或者保留期！";
        } else if (msg.toUpperCase().startsWith("IC:")) {
            this.innermsg = msg + " 没有从下一级ISMG处接收到状态报告时的状态报告";
        } else if (msg.toUpperCase().startsWith("ID:0020")) {
            this.innermsg = msg + " SPACE用户鉴权模块鉴权用户停机或欠费错误";
        } else if (msg.toUpperCase().startsWith("ID:0021")) {
            this.innermsg = msg + " SPACE用户鉴权模块：用户销户错误";
        } else if (msg.toUpperCase().startsWith("ID:")) {
            this.innermsg = msg + " 网关ISMG内部检测错误码";
        } else if (msg.toUpperCase().startsWith("MI:")) {
            this.innermsg = msg + " SMSC返回状态报告的状态值为EXPIRED";
        } else if (msg.toUpperCase().startsWith("MJ:")) {
            this.innermsg = msg + " SMSC返回状态报告的状态值为DELETED";
        } else if (msg.toUpperCase().startsWith("MK:")) {
            this.innermsg = msg + " SMSC返回状态报告的状态值为UNDELIVED";
        } else if (msg.toUpperCase().startsWith("ML:")) {
            this.innermsg = msg + " SMSC返回状态报告的状态值为ACCEPTD";
        } else if (msg.toUpperCase().startsWith("MM:")) {
            this.innermsg = msg + " SMSC返回状态报告的状态值为UNKNOWN";
        } else if (msg.toUpperCase().startsWith("MN:")) {
            this.innermsg = msg + " SMSC返回状态报告的状态值为REJECTD";
        } else if (msg.toUpperCase().startsWith("MH:")) {
            this.innermsg = msg + " SMSC返回其他错误";
        }
    }

    /**
     * Returns the constructor's code, 0 after the one-argument constructor, or the last value
     * passed to setCode.
     */
    public int getCode() {
        return code;
    }

    /**
     * Changes only the stored code; innermsg keeps the description derived from the previous code.
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Translated or overridden description; this can differ from getMessage, which always returns
     * the constructor's message.
     */
    public String getInnermsg() {
        return innermsg;
    }

    /**
     * Replaces the description outright. getMessage and the code are unaffected, and no prefix
     * translation is applied to the new text.
     */
    public void setInnermsg(String msg) {
        this.innermsg = msg;
    }
}
