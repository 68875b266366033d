package org.cocos2dx.plugin;

/**
 * MM支付的消息处理者，由MMIAPListener持有
 */
public class MMIAPHandler {
}
