/*
 * Immutable value built once in the constructor and read only through getters. getServerName
 * returns the same name as getName, and getModel returns the same deviceUUID as getDeviceUuid, so
 * each pair always agrees. The Connection is kept by reference, so changes made to it elsewhere
 * show through getConnection.
 */
package eu.evlavan.homer;

/**
 * What a system status reply tells about a server: its name, its build (HGVersion), its project
 * version and UUID, and the connection the request was made for.
 */
public final class ApiResult {
    private final String name;
    private final String homerVersion;
    private final int version;
    private final Connection connection;
    private final String deviceUUID;

    public ApiResult(String name, String homerVersion, int version, Connection connection, String deviceUUID) {
        this.name = name;
        this.homerVersion = homerVersion;
        this.version = version;
        this.connection = connection;
        this.deviceUUID = deviceUUID;
    }

    public final String getName() {
        return name;
    }

    public final String getServerName() {
        return name;
    }

    public final String getHomerVersion() {
        return homerVersion;
    }

    public final int getVersion() {
        return version;
    }

    public final Connection getConnection() {
        return connection;
    }

    public final String getModel() {
        return deviceUUID;
    }

    public final String getDeviceUuid() {
        return deviceUUID;
    }
}
