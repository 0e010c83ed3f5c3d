package eu.evlavan.homer;

/**
 * What a system status reply tells about a server: its name, its build (HGVersion), its project
 * version and UUID, and the connection the request was made for.
 */
public final class ApiResult {
    private final String name;
    private final String region;
    private final int version;
    private final Connection connection;
    private final String model;

    public ApiResult(String name, String region, int version, Connection connection, String model) {
        this.name = name;
        this.region = region;
        this.version = version;
        this.connection = connection;
        this.model = model;
    }

    public final String getName() {
        return name;
    }

    public final String getServerName() {
        return name;
    }

    public final String getRegion() {
        return region;
    }

    public final int getVersion() {
        return version;
    }

    public final Connection getConnection() {
        return connection;
    }

    public final String getModel() {
        return model;
    }

    public final String getDeviceUuid() {
        return model;
    }
}
