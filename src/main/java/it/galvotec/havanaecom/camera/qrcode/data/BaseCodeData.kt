/*
 * Sealed root that BarcodeData and CodeScannerData extend, so a when over it can be exhaustive.
 */
package it.galvotec.havanaecom.camera.qrcode.data

sealed class BaseCodeData
