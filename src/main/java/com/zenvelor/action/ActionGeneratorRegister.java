package com.zenvelor.action;

/**
 * 注册特效动作的生成器，可重复调用。本版本的Timeline没有动作类型，故没有可注册的名称。
 */
public class ActionGeneratorRegister {
    public static synchronized void register() {
    }
}
