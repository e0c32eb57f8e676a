/*
 * Parameter IDs: JoOutMsg.add writes each as a short before its value, and JoInMsg uses them as
 * Integer keys when reading a message back.
 */
package bea.jolt;

/**
 * IDs of the parameters a message carries.
 */
final class JMsgParm {
    static final int PARM_NAME = 1;
    static final int PARM_VERSION = 2;
    static final int PARM_FLAGS = 3;
    static final int PARM_PRIORITY = 4;
    static final int PARM_PRINCIPALNAME = 5;
    static final int PARM_REALM = 6;
    static final int PARM_DATA = 7;
    static final int PARM_CLIENTDATA = 8;
    /**
     * JoInMsg.answer treats a nonzero ERRNO as a failure and uses REASON as the exception text.
     */
    static final int PARM_ERRNO = 9;
    static final int PARM_REASON = 10;
    static final int PARM_E_ERRNO = 11;
    static final int PARM_E_REASON = 12;
    static final int PARM_PASSWORD = 13;
    static final int PARM_BYTEORDER = 14;
    static final int PARM_LOGGING = 15;
    static final int PARM_CATEGORY = 16;
    static final int PARM_TIMEOUT = 17;     /* ms left of a transaction's timeout */
    static final int PARM_TRANID = 18;
}
