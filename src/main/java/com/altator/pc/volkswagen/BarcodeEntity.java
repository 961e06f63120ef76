/*
 * Holds a scanned code's category and the code text that goes with it.
 */
package com.altator.pc.volkswagen;

public class BarcodeEntity{
    CodeType CodeType;
    String Code;
}
