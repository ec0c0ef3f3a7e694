package cn.dorrenex;

/**
 *  mode of decrypt.
 */
public class Mode {

    /**
     * NO decrypt mode.
     */
    public static final int MODE_NO_DECODE = 0;
    /**
     * Network decrypt mode
     */
    public static final int MODE_NETWORK_DECODE = 1;
    /**
     * Local decrypt mode.
     */
    public static final int MODE_LOCAL_DECODE = 2;

}
