/*
 * Categories a scanned code can fall into, with None for anything unrecognised.
 */
package com.altator.pc.volkswagen;

public enum CodeType {
    /**
     * 账单条码
     */
    BillCode,
    /**
     * 物料条码
     */
    Material,
    /**
     * 库位条码
     */
    Stock,

    None
}
