package com.welviro.SlnkSafe;

import java.util.Date;

/**
 * Class used to store build related information.
 */
public final class BuildInfo {

    /**
     * Build timestamp, as milliseconds since the Unix epoch.
     */
    public static final Date BUILD_DATE = new Date(1721432476869L);
}
