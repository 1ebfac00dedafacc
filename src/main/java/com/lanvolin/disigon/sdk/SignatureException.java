/*
 * Checked exception that carries a numeric error code next to its message; the code is appended to
 * the message text and returned by getErrorCode. The ERROR_ constants are offsets 0xA0 to 0xB3
 * from ERROR_BASE, while PKCS#11 failures pass their CKR value as the code.
 */
package com.lanvolin.disigon.sdk;

/**
 * Eccezione lanciata quando una funzione di firma va in errore
 */
public class SignatureException extends Exception {

    private static final long serialVersionUID = -8531981293672070000L;

    /* Errori di base */
    public final static long ERROR_BASE                            = 0x81000000;
    /**
     * ERROR_BASE is the int literal 0x81000000, whose sign bit is set, so widened to long it is
     * -2130706432 and every code here is negative; e.g. this one is -2130706432 + 160 =
     * -2130706272.
     */
    public static final long ERROR_NO_SLOTS_FOUND                  = ERROR_BASE + 0xA0;
    public static final long ERROR_INVALID_SLOT_INDEX              = ERROR_BASE + 0xA1;
    public static final long ERROR_NO_TOKEN_INSERTED               = ERROR_BASE + 0xA2;
    public static final long ERROR_CANCELLED                       = ERROR_BASE + 0xA3;
    public static final long ERROR_CERTIFICATE_NOT_FOUND           = ERROR_BASE + 0xA4;
    public static final long ERROR_PRIVATE_KEY_NOT_FOUND           = ERROR_BASE + 0xA5;
    public static final long ERROR_INVALID_CMS                     = ERROR_BASE + 0xA6;
    public static final long ERROR_TSP_EXCEPTION                   = ERROR_BASE + 0xA7;
    public static final long ERROR_NO_MATCHING_ATR_FOUND           = ERROR_BASE + 0xA8;
    public static final long ERROR_COUNTERSIGNATURE                = ERROR_BASE + 0xA9;
    public static final long ERROR_VERIFY                          = ERROR_BASE + 0xAA;
    public static final long ERROR_PDF_SIGNATURE_EXCEPTION         = ERROR_BASE + 0xAB;
    public static final long ERROR_WRONG_PIN                       = ERROR_BASE + 0xAC;
    public static final long ERROR_BAD_TIMESTAMP_TOKEN             = ERROR_BASE + 0xAD;
    public static final long ERROR_CERTIFICATE_EXPIRED             = ERROR_BASE + 0xAE;
    public static final long ERROR_CERTIFICATE_EXCEPTION           = ERROR_BASE + 0xAF;
    public static final long ERROR_REMOTE_SIGNATURE_EXCEPTION      = ERROR_BASE + 0xB0;
    public static final long ERROR_REMOTE_OTP_GEN_EXCEPTION        = ERROR_BASE + 0xB1;
    public static final long ERROR_HASH_SIGNATURE_EXCEPTION        = ERROR_BASE + 0xB2;
    public static final long ERROR_SIGNATURE_EXCEPTION             = ERROR_BASE + 0xB3;
    
    /**
     * Fixed at construction and not limited to the ERROR_ constants.
     */
    private long errorCode;
    
    /**
     * Crea l'eccezione con il codice di errore e il messaggio indicati
     * @param errorCode codice dell'errore
     * @param message messaggio dell'errore
     */
    public SignatureException(long errorCode, String message)
    {
        // E.g. code 5 with the message "Sign failed" gives "Sign failed Error n. 5"; a null
        // message is printed as "null".
        super(message+ " Error n. "+errorCode);
        this.errorCode = errorCode;
    }
    
    public SignatureException(long errorCode)
    {
        // The message is just the decimal code, e.g. ERROR_INVALID_CMS gives "Error n.
        // -2130706266".
        super("Error n. "+errorCode);
        this.errorCode = errorCode;
    }
    
    /**
     * Restituisce il codice di errore dell'eccezione
     * @return errorCode 
     */
    public long getErrorCode()
    {
        return errorCode;
    }
}
