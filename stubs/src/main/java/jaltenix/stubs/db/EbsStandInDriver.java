package jaltenix.stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Oracle E-Business Suite database (the Oracle JDBC driver and the EBS schema),
 * which this machine lacks. URLs are {@code jdbc:ebs-standin:<seed>}, the seed being what H2's
 * RUNSCRIPT reads (a file path or {@code classpath:/...}). Each seed gets one in-memory H2
 * database in Oracle mode per JVM, seeded once and kept alive. Connections are wrapped so that:
 * Oracle's {@code (+)} outer join predicate becomes a LEFT JOIN; numbers come back as
 * {@link BigDecimal} as from Oracle; an anonymous block {@code BEGIN <proc>(<name> => ?, ...); END;}
 * given to prepareCall is not run but recorded in the table {@code standin_api_calls} and printed
 * on stderr (an OUT numeric gets the next value of a sequence, an IN OUT keeps its input, other
 * OUTs are null); so is a block calling a BOOLEAN function, {@code BEGIN IF NOT <func>(<name> => ?,
 * ...) THEN ... END IF; END;}, whose function answers TRUE (recorded as {@code RETURN=TRUE}).
 */
public class EbsStandInDriver implements Driver {

    /** The URL prefix this driver accepts. */
    public static final String URL_PREFIX = "jdbc:ebs-standin:";

    private static final Map<String, String> H2_URL_BY_SEED = new HashMap<>();
    private static final Set<String> SQL_METHODS =
            Set.of("prepareStatement", "prepareCall", "executeQuery", "execute", "executeUpdate", "addBatch");
    private static final Pattern ANONYMOUS_BLOCK =
            Pattern.compile("(?is)^\\s*BEGIN\\s+([\\w.$#]+)\\s*(?:\\((.*)\\))?\\s*;\\s*END\\s*;?\\s*$");
    private static final Pattern BOOLEAN_FUNCTION_BLOCK = Pattern.compile(
            "(?is)^\\s*BEGIN\\s+IF\\s+NOT\\s+([\\w.$#]+)\\s*(?:\\((.*?)\\))?\\s*THEN\\b.*END\\s+IF\\s*;\\s*END\\s*;?\\s*$");
    private static final Pattern OUTER_JOIN_PREDICATE = Pattern.compile(
            "(?i)\\bAND\\s+(\\w+)\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*(\\w+)\\.(\\w+)"
                    + "|\\bAND\\s+(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)\\s*\\(\\+\\)");
    private static final Pattern FROM_LIST = Pattern.compile("(?is)\\bFROM\\b(.*?)\\bWHERE\\b");

    static {
        try {
            DriverManager.registerDriver(new EbsStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String pUrl, Properties pInfo) throws SQLException {
        if (!acceptsURL(pUrl)) {
            return null;
        }
        Connection h2Connection = openH2(seededDatabase(pUrl.substring(URL_PREFIX.length())));
        return wrap(h2Connection, Connection.class, h2Connection);
    }

    @Override
    public boolean acceptsURL(String pUrl) {
        return pUrl != null && pUrl.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    private static Connection openH2(String pH2Url) throws SQLException {
        return org.h2.Driver.load().connect(pH2Url, new Properties());
    }

    /** Returns the H2 URL of the seed's database, creating and seeding it on first use. */
    private static synchronized String seededDatabase(String pSeed) throws SQLException {
        String h2Url = H2_URL_BY_SEED.get(pSeed);
        if (h2Url == null) {
            h2Url = "jdbc:h2:mem:ebs_standin_" + H2_URL_BY_SEED.size() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
            try (Connection connection = openH2(h2Url); Statement statement = connection.createStatement();
                 PreparedStatement runScript = connection.prepareStatement("RUNSCRIPT FROM ?")) {
                runScript.setString(1, pSeed);
                runScript.execute();
                statement.execute("CREATE TABLE standin_api_calls (call_seq NUMBER PRIMARY KEY,"
                        + " procedure_name VARCHAR2(200), parameter_values VARCHAR2(4000))");
                statement.execute("CREATE SEQUENCE standin_api_call_seq START WITH 1");
                statement.execute("CREATE SEQUENCE standin_api_out_seq START WITH 10001");
            }
            H2_URL_BY_SEED.put(pSeed, h2Url);
        }
        return h2Url;
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(Object pTarget, Class<T> pInterface, Connection pH2Connection) {
        return (T) Proxy.newProxyInstance(EbsStandInDriver.class.getClassLoader(), new Class<?>[]{pInterface},
                new Wrapper(pTarget, pH2Connection));
    }

    /**
     * Rewrites {@code AND a.x(+) = b.y} (or {@code AND b.y = a.x(+)}) by moving table {@code a} out
     * of the comma-separated FROM list into {@code b LEFT JOIN a ON a.x = b.y}.
     */
    static String rewriteOuterJoins(String pSql) {
        Matcher predicate = OUTER_JOIN_PREDICATE.matcher(pSql);
        if (!pSql.contains("(+)") || !predicate.find()) {
            return pSql;
        }
        boolean optionalFirst = predicate.group(1) != null;
        String optionalAlias = predicate.group(optionalFirst ? 1 : 7);
        String requiredAlias = predicate.group(optionalFirst ? 3 : 5);
        String condition = optionalAlias + "." + predicate.group(optionalFirst ? 2 : 8) + " = "
                + requiredAlias + "." + predicate.group(optionalFirst ? 4 : 6);
        String sql = pSql.substring(0, predicate.start()) + pSql.substring(predicate.end());

        Matcher from = FROM_LIST.matcher(sql);
        while (from.find()) {
            List<String> entries = new ArrayList<>(List.of(from.group(1).split(",")));
            int optionalIndex = indexOfAlias(entries, optionalAlias);
            int requiredIndex = indexOfAlias(entries, requiredAlias);
            if (optionalIndex >= 0 && requiredIndex >= 0) {
                String joined = entries.get(requiredIndex).trim() + " LEFT JOIN " + entries.get(optionalIndex).trim()
                        + " ON " + condition;
                entries.set(requiredIndex, joined);
                entries.remove(optionalIndex);
                String fromList = " " + String.join(", ", entries).trim() + " ";
                return rewriteOuterJoins(sql.substring(0, from.start(1)) + fromList + sql.substring(from.end(1)));
            }
        }
        return pSql;
    }

    private static int indexOfAlias(List<String> pEntries, String pAlias) {
        for (int i = 0; i < pEntries.size(); i++) {
            String[] words = pEntries.get(i).trim().split("\\s+");
            if (words[words.length - 1].equalsIgnoreCase(pAlias)) {
                return i;
            }
        }
        return -1;
    }

    /** Wraps a connection, statement or result set of H2. */
    private static final class Wrapper implements InvocationHandler {

        private final Object mTarget;
        private final Connection mH2Connection;

        Wrapper(Object pTarget, Connection pH2Connection) {
            mTarget = pTarget;
            mH2Connection = pH2Connection;
        }

        @Override
        public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
            String name = pMethod.getName();
            if (pArgs != null && pArgs.length > 0 && pArgs[0] instanceof String sql && SQL_METHODS.contains(name)) {
                Matcher block = ANONYMOUS_BLOCK.matcher(sql);
                Matcher function = BOOLEAN_FUNCTION_BLOCK.matcher(sql);
                if (name.equals("prepareCall") && (block.matches() || function.matches())) {
                    Matcher call = block.matches() ? block : function;
                    return Proxy.newProxyInstance(EbsStandInDriver.class.getClassLoader(),
                            new Class<?>[]{CallableStatement.class},
                            new RecordedCall(mH2Connection, (Connection) pProxy, call.group(1), call.group(2),
                                    call == function));
                }
                pArgs[0] = rewriteOuterJoins(sql);
            }
            Object result;
            try {
                result = pMethod.invoke(mTarget, pArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (name.equals("getObject") && pArgs != null && pArgs.length == 1 && result instanceof Number number
                    && !(result instanceof BigDecimal)) {
                return new BigDecimal(number.toString());
            }
            if (result instanceof ResultSet) {
                return wrap(result, ResultSet.class, mH2Connection);
            }
            if (result instanceof CallableStatement) {
                return wrap(result, CallableStatement.class, mH2Connection);
            }
            if (result instanceof PreparedStatement) {
                return wrap(result, PreparedStatement.class, mH2Connection);
            }
            if (result instanceof Statement) {
                return wrap(result, Statement.class, mH2Connection);
            }
            return result;
        }
    }

    /** A callable anonymous block that is recorded instead of run. */
    private static final class RecordedCall implements InvocationHandler {

        private final Connection mH2Connection;
        private final Connection mConnection;
        private final String mProcedure;
        private final List<String> mParameterNames = new ArrayList<>();
        private final List<String> mLiterals = new ArrayList<>();
        private final Map<Integer, Object> mInValues = new HashMap<>();
        private final Map<Integer, Integer> mOutTypes = new TreeMap<>();
        private final Map<Integer, Object> mOutValues = new HashMap<>();
        private boolean mWasNull;
        private boolean mClosed;

        RecordedCall(Connection pH2Connection, Connection pConnection, String pProcedure, String pArguments,
                     boolean pBooleanFunction) {
            mH2Connection = pH2Connection;
            mConnection = pConnection;
            mProcedure = pProcedure;
            if (pArguments != null && !pArguments.isBlank()) {
                for (String argument : pArguments.split(",")) {
                    String[] nameAndValue = argument.split("=>", 2);
                    String value = nameAndValue[nameAndValue.length - 1].trim();
                    String parameterName = nameAndValue.length == 2 ? nameAndValue[0].trim() : "#" + (mParameterNames.size() + 1);
                    if (value.equals("?")) {
                        mParameterNames.add(parameterName);
                    } else {
                        mLiterals.add(parameterName + "=" + value);
                    }
                }
            }
            if (pBooleanFunction) {
                mLiterals.add("RETURN=TRUE");
            }
        }

        @Override
        public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
            String name = pMethod.getName();
            switch (name) {
                case "registerOutParameter" -> {
                    mOutTypes.put((Integer) pArgs[0], (Integer) pArgs[1]);
                    return null;
                }
                case "execute" -> {
                    record();
                    return false;
                }
                case "executeUpdate" -> {
                    record();
                    return 0;
                }
                case "getString", "getBigDecimal", "getObject" -> {
                    Object value = mOutValues.get((Integer) pArgs[0]);
                    mWasNull = value == null;
                    if (value == null || name.equals("getObject")) {
                        return value;
                    }
                    return name.equals("getString") ? value.toString() : new BigDecimal(value.toString());
                }
                case "wasNull" -> {
                    return mWasNull;
                }
                case "close" -> {
                    mClosed = true;
                    return null;
                }
                case "isClosed" -> {
                    return mClosed;
                }
                case "getConnection" -> {
                    return mConnection;
                }
                case "toString" -> {
                    return "RecordedCall[" + mProcedure + "]";
                }
                case "hashCode" -> {
                    return System.identityHashCode(pProxy);
                }
                case "equals" -> {
                    return pProxy == pArgs[0];
                }
                default -> {
                    if (name.startsWith("set") && pArgs != null && pArgs.length >= 2 && pArgs[0] instanceof Integer index) {
                        mInValues.put(index, name.equals("setNull") ? null : pArgs[1]);
                        return null;
                    }
                    throw new SQLFeatureNotSupportedException("EBS stand-in callable statement: " + name);
                }
            }
        }

        private void record() throws SQLException {
            List<String> texts = new ArrayList<>();
            for (int index = 1; index <= mParameterNames.size(); index++) {
                Integer outType = mOutTypes.get(index);
                String mode = "";
                if (outType != null && mInValues.containsKey(index)) {
                    mOutValues.put(index, mInValues.get(index));
                    mode = "(IN OUT)";
                } else if (outType != null) {
                    mOutValues.put(index, isNumeric(outType) ? nextOutValue() : null);
                    mode = "(OUT)";
                }
                Object value = outType != null ? mOutValues.get(index) : mInValues.get(index);
                String valueText = value instanceof BigDecimal number ? number.toPlainString() : String.valueOf(value);
                texts.add(mParameterNames.get(index - 1) + mode + "=" + valueText);
            }
            texts.addAll(mLiterals);
            String parameterValues = String.join(", ", texts);
            try (PreparedStatement insert = mH2Connection.prepareStatement("INSERT INTO standin_api_calls"
                    + " (call_seq, procedure_name, parameter_values)"
                    + " VALUES (NEXT VALUE FOR standin_api_call_seq, ?, ?)")) {
                insert.setString(1, mProcedure);
                insert.setString(2, parameterValues);
                insert.executeUpdate();
            }
            System.err.println("[ebs-standin] API call " + mProcedure + "(" + parameterValues + ")");
        }

        private boolean isNumeric(int pType) {
            return pType == Types.NUMERIC || pType == Types.DECIMAL || pType == Types.INTEGER || pType == Types.BIGINT;
        }

        private BigDecimal nextOutValue() throws SQLException {
            try (Statement statement = mH2Connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT NEXT VALUE FOR standin_api_out_seq")) {
                resultSet.next();
                return resultSet.getBigDecimal(1);
            }
        }
    }
}
