package com.calvolia.wireless.sms;

/**
 * 网关相关数据、状态接收接口
 */
public interface IReceiver {
   /**
    * 短信上行消息到达
    * @param msg 封装的短信上行消息
    */
   public abstract void OnReceiveMessage(Message msg);
   /**
    * 短信状态接收
    * @param msg 短信的状态
    */
   public abstract void OnStateReportReceived(Command msg);
   /**
    * 未处理
    */
   public abstract void OnCommandResp();
   /**
    * 网关异常返回
    * @param msg 返回的数据信息
    * @param ex 引起异常的异常对象
    */
   public abstract void OnError(Command msg, Exception ex);
   
   /**
    * 类似oninit的异步监听报告
    * @param sdbh 客户的sdbh
    * @param msg 异步加入报告的msg
    */
   public abstract void OnAsyncSend(String sdbh, Command msg);
}
