package net.belralia.client;

/**
 * @class Version
 * @overview : BiNu Core Platform version information.
 */
public class Version {
    /**
     * @def CORE_PLATFORM_VERSION_MAJOR
     * @brief represents core platform major version.
     */
    public static final int CORE_PLATFORM_VERSION_MAJOR = 1;

    /**
     * @def CORE_PLATFORM_VERSION_MINOR
     * @brief represents core platform minor version.
     */
    public static final int CORE_PLATFORM_VERSION_MINOR = 1;

    /**
     * @def CORE_PLATFORM_VERSION_BUILD;
     * @brief represents the core platform build version.
     */
    public static final int CORE_PLATFORM_VERSION_BUILD = 2;

    /**
     * @def CORE_PLATFORM_PROTOCOL_VERSION - protocol version implemented by the core platform
     */
    public static final int CORE_PLATFORM_PROTOCOL_VERSION = 10;

}
