package com.zenvelor.core.struct;

/**
 * 数值或百分比（isPercentage为true时value为百分数）。
 */
public class PercentageStruct {
    public double value;
    public boolean isPercentage;
}
