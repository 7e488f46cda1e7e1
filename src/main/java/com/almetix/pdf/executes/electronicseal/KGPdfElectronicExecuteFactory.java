/*
 * Hands out KGPdfElectronicSig instances set up for SM2 signing through a DigitalSignature; the GB
 * variant also sets the ES type GB, which execute writes onto the annotation as /ESType.
 */
package com.almetix.pdf.executes.electronicseal;

import com.almetix.pdf.signinter.DigitalSignature;

public class KGPdfElectronicExecuteFactory {

    /**
     * Every factory call overwrites this field, so it holds only the most recently created
     * instance.
     */
    public static KGPdfElectronicSig kgPdfElectronicSig;

    /**
     * 生成国密数字签名的实例utf-16编码版
     */
    public static synchronized KGPdfElectronicSig getKGPdfElectronicSigSM2(DigitalSignature digitalSignature){
        kgPdfElectronicSig = new KGPdfElectronicSig();
        kgPdfElectronicSig.setSignatureAlgorithm("SM2");
        kgPdfElectronicSig.setCertMsg(digitalSignature);
        return kgPdfElectronicSig;
    }

    /**
     * 生成国标数字签名的实例
     */
    public static synchronized KGPdfElectronicSig getKGPdfElectronicSigGB(DigitalSignature digitalSignature){
        kgPdfElectronicSig = new KGPdfElectronicSig();
        kgPdfElectronicSig.setSignatureAlgorithm("SM2");
        kgPdfElectronicSig.setEsType("GB");
        kgPdfElectronicSig.setCertMsg(digitalSignature);
        return kgPdfElectronicSig;
    }

}
