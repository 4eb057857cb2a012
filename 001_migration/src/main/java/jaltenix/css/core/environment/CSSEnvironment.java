package jaltenix.css.core.environment;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A source or target system: its name, its database and its properties.
 */
public class CSSEnvironment {

    private String mName;
    private String mJdbcUrl;
    private String mDbUsername;
    private String mDbPassword;
    private Map<String, Serializable> mProperties = new HashMap<>();

    /**
     * Runs a query with the given values bound to its {@code ?} parameters, and maps each row
     * (column label to value, in column order) through the mapper.
     *
     * @throws EnvironmentConnectionException when no connection can be opened
     * @throws EnvironmentFetchingException when the statement fails
     */
    public <T> List<T> fetchDataForSql(String pSql, Function<Map<String, Object>, T> pMapper, Object... pParams)
            throws EnvironmentConnectionException, EnvironmentFetchingException {
        try (Connection connection = openConnection()) {
            return fetchDataForSql(connection, pSql, pMapper, pParams);
        } catch (SQLException e) {
            throw new EnvironmentConnectionException("Failed to close connection to environment " + mName, e);
        }
    }

    /**
     * Opens a new connection to the environment's database.
     *
     * @throws EnvironmentConnectionException when no connection can be opened
     */
    protected Connection openConnection() throws EnvironmentConnectionException {
        try {
            return DriverManager.getConnection(mJdbcUrl, mDbUsername, mDbPassword);
        } catch (SQLException e) {
            throw new EnvironmentConnectionException("Failed to connect to environment " + mName + " at " + mJdbcUrl, e);
        }
    }

    /**
     * Runs a query on an open connection; see {@link #fetchDataForSql(String, Function, Object...)}.
     */
    protected <T> List<T> fetchDataForSql(Connection pConnection, String pSql, Function<Map<String, Object>, T> pMapper,
                                          Object... pParams) throws EnvironmentFetchingException {
        try (PreparedStatement statement = pConnection.prepareStatement(pSql)) {
            for (int i = 0; pParams != null && i < pParams.length; i++) {
                statement.setObject(i + 1, pParams[i]);
            }
            List<T> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        row.put(metaData.getColumnLabel(column), resultSet.getObject(column));
                    }
                    rows.add(pMapper.apply(row));
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new EnvironmentFetchingException("Failed to run SQL on environment " + mName + ": " + pSql, e);
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getJdbcUrl() {
        return mJdbcUrl;
    }

    public void setJdbcUrl(String pJdbcUrl) {
        mJdbcUrl = pJdbcUrl;
    }

    public String getDbUsername() {
        return mDbUsername;
    }

    public void setDbUsername(String pDbUsername) {
        mDbUsername = pDbUsername;
    }

    public String getDbPassword() {
        return mDbPassword;
    }

    public void setDbPassword(String pDbPassword) {
        mDbPassword = pDbPassword;
    }

    public Map<String, Serializable> getProperties() {
        return mProperties;
    }

    public void setProperties(Map<String, Serializable> pProperties) {
        mProperties = pProperties;
    }
}
