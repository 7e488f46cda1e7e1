/*
 * Seal type enumeration; GM is its only constant.
 */
package com.almetix.kgcore.enmu;

/**
 * 印章类型
 */
public enum KGSealTypeEnum {
    GM
}
