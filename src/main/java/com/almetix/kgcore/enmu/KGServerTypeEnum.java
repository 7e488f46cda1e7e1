/*
 * Signing server type enumeration; AUTO is its only constant.
 */
package com.almetix.kgcore.enmu;

/**
 * 签章服务器类型
 */
public enum KGServerTypeEnum {
    AUTO
}
