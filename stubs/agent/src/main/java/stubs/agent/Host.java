/*
 * Stand-in for the monitoring agent (the host) that loads this library; it is not the host. These
 * are the host objects that Agent registers with Management: they keep what the woven mixins
 * report, for the tests and the example to read, and print each record at exit.
 */
package stubs.agent;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.IJsonDataTracker;
import java.management.fusionreactor.ISpanInjector;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.jdbc.IFRCallableStatement;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.mixins.fusionreactor.api.jdbc.IFRResultSet;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequestBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class Host {
    /** Every record, in the order it was made. */
    public static final List<Object> RECORDS = Collections.synchronizedList(new ArrayList<>());

    private Host() {
    }

    static void register() {
        Management.setTransactionFactory(new TransactionFactory());
        Management.setSpanInjector(new SpanInjector());
        Management.setiInterposerFactory(new InterposerFactory());
        Management.setJsonDataTracker(new JsonDataTracker());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (RECORDS) {
                RECORDS.forEach(r -> System.out.println(String.valueOf(r).replace('\n', ' ')));
            }
        }));
    }

    static <T> T record(T record) {
        RECORDS.add(record);
        return record;
    }

    /** The records of one type, in order. */
    public static <T> List<T> records(Class<T> type) {
        synchronized (RECORDS) {
            List<T> list = new ArrayList<>();
            RECORDS.stream().filter(type::isInstance).forEach(r -> list.add(type.cast(r)));
            return list;
        }
    }

    public static <T> T last(Class<T> type) {
        List<T> list = records(type);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static final class TransactionFactory implements ITransactionFactory {
        /** URLs whose driver proxy reports itself excluded. */
        public final Set<String> excludedUrls = ConcurrentHashMap.newKeySet();

        @Override
        public ITransaction createTransaction(String flavour, String subFlavour, boolean track) {
            return record(new Transaction(flavour, subFlavour, System.currentTimeMillis(), 0, false));
        }

        @Override
        public ITransaction createSyntheticTransaction(String flavour, String subFlavour, long startTime, long endTime) {
            return record(new Transaction(flavour, subFlavour, startTime, endTime, true));
        }

        @Override
        public IFRDriver createJdbcDriverProxy(String url, Properties info, Object connection) {
            return record(new Driver(url, excludedUrls.contains(url)));
        }
    }

    public static final class Transaction implements ITransaction {
        private static final AtomicLong IDS = new AtomicLong();
        public final long id = IDS.incrementAndGet();
        public final boolean synthetic;
        public final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, Object> internalProperties = Collections.synchronizedMap(new LinkedHashMap<>());
        public final List<Object> links = Collections.synchronizedList(new ArrayList<>());
        public final List<Object> children = Collections.synchronizedList(new ArrayList<>());
        public volatile String flavour;
        public volatile String subFlavour;
        public volatile String description;
        public volatile String applicationName;
        public volatile String transactionName;
        public volatile Throwable trapped;
        public volatile boolean flat;
        public volatile boolean flaggedAsError;
        public volatile long start;
        public volatile long end;
        public volatile boolean closed;

        Transaction(String flavour, String subFlavour, long start, long end, boolean synthetic) {
            this.flavour = flavour;
            this.subFlavour = subFlavour;
            this.start = start;
            this.end = end;
            this.synthetic = synthetic;
        }

        @Override public long getTransactionId() { return id; }
        @Override public void setSubFlavour(String name) { subFlavour = name; }
        @Override public void setDescription(String description) { this.description = description; }
        @Override public void setProperty(String key, Object o) { properties.put(key, o); }
        @Override public void setInternalProperty(String key, Object o) { internalProperties.put(key, o); }
        @Override public void link(long id) { links.add(id); }
        @Override public void link(ITransaction transaction) { links.add(transaction); }
        @Override public void addChild(long id) { children.add(id); }
        @Override public void addChild(ITransaction transaction) { children.add(transaction); }
        @Override public void setTrappedThrowable(Throwable t) { trapped = t; }
        @SuppressWarnings("unchecked")
        @Override public <T> T getInternalProperty(String key) { return (T) internalProperties.get(key); }
        @Override public <T> T getConfiguration(String key, T t) { return t; }
        @Override public Throwable getTrappedThrowable() { return trapped; }
        @Override public void removeInternalProperty(String key) { internalProperties.remove(key); }
        @Override public String getDescription() { return description; }
        @Override public String getFlavour() { return flavour; }
        @Override public String getSubFlavour() { return subFlavour; }
        @Override public String getApplicationName() { return applicationName; }
        @Override public void setApplicationName(String primary, String fallback) { applicationName = primary != null ? primary : fallback; }
        @Override public void setTransactionName(String primary, String fallback) { transactionName = primary != null ? primary : fallback; }
        @Override public void setFlat(boolean asOuter) { flat = asOuter; }
        @Override public Object unwrap() { return this; }
        @Override public Object getProperty(String key) { return properties.get(key); }
        @Override public void setFlaggedAsError(boolean flaggedAsError) { this.flaggedAsError = flaggedAsError; }
        @Override public long getStartTime() { return start; }

        @Override
        public ITransaction getDeepestActiveChild() {
            synchronized (children) {
                for (int i = children.size() - 1; i >= 0; i--) {
                    if (children.get(i) instanceof Transaction && !((Transaction) children.get(i)).closed) {
                        return ((Transaction) children.get(i)).getDeepestActiveChild();
                    }
                }
            }
            return this;
        }

        @Override
        public void close() {
            if (end == 0) {
                end = System.currentTimeMillis();
            }
            closed = true;
        }

        @Override
        public String toString() {
            List<Long> linked = new ArrayList<>();
            links.forEach(l -> linked.add(l instanceof ITransaction ? ((ITransaction) l).getTransactionId() : (Long) l));
            return "transaction #" + id + " " + flavour + "/" + subFlavour + (synthetic ? " synthetic" : "")
                    + " description=" + description + " properties=" + properties + " internal=" + internalProperties
                    + " links=" + linked + " trapped=" + trapped + " start=" + start + " end=" + end + " closed=" + closed;
        }
    }

    public static final class Driver implements IFRDriver {
        public final String url;
        public final boolean excluded;

        Driver(String url, boolean excluded) {
            this.url = url;
            this.excluded = excluded;
        }

        @Override public boolean isExcluded() { return excluded; }
        @Override public Statement createJdbcStatement(String sql) { return record(new Statement("statement", sql)); }
        @Override public Statement createJdbcPreparedStatement(String sql) { return record(new Statement("prepared", sql)); }
        @Override public Statement createJdbcCallableStatement(String sql) { return record(new Statement("callable", sql)); }

        @Override
        public String toString() {
            return "driver " + url + (excluded ? " excluded" : "");
        }
    }

    /** The request of one statement; it serves as plain, prepared and callable request alike. */
    public static final class Statement implements IFRCallableStatement {
        public final String kind;
        public final String sql;
        public final Map<Integer, Object> binds = Collections.synchronizedMap(new TreeMap<>());
        public final List<String> executions = Collections.synchronizedList(new ArrayList<>());
        public final List<String> batch = Collections.synchronizedList(new ArrayList<>());
        public final List<Object> createdResultSets = Collections.synchronizedList(new ArrayList<>());
        public final List<Object> registeredResultSets = Collections.synchronizedList(new ArrayList<>());
        public final List<Throwable> trapped = Collections.synchronizedList(new ArrayList<>());
        public volatile int ends;
        public volatile boolean enabled = true;
        public volatile boolean closed;

        Statement(String kind, String sql) {
            this.kind = kind;
            this.sql = sql;
        }

        @Override public void commonExecuteStart(String sql) { if (enabled) executions.add(sql != null ? sql : this.sql); }
        @Override public void commonExecuteEnd() { if (enabled) ends++; }
        @Override public void setTrappedThrowable(Throwable throwable) { trapped.add(throwable); }
        @Override public void disable() { enabled = false; }
        @Override public void enable() { enabled = true; }
        @Override public void registerResultSet(Object resultSet) { if (enabled) registeredResultSets.add(resultSet); }
        @Override public void addBatchStatement(String sql) { if (enabled) batch.add(sql); }
        @Override public void clearBatch() { if (enabled) batch.clear(); }
        @Override public void close() { closed = true; }
        @Override public void setBindArgumentValue(int index, Object value) { if (enabled) binds.put(index, value); }

        @Override
        public IFRResultSet createResultSet(Object resultSet) {
            createdResultSets.add(resultSet);
            return new IFRResultSet() {
                @Override
                public String toString() {
                    return "result set of " + Statement.this.sql;
                }
            };
        }

        @Override
        public String toString() {
            Map<Integer, Object> shown = new TreeMap<>();
            binds.forEach((k, v) -> shown.put(k, v instanceof byte[] ? Arrays.toString((byte[]) v) : v));
            return kind + " sql=" + sql + " binds=" + shown + " executions=" + executions + " ends=" + ends + " batch=" + batch
                    + " resultSets=" + registeredResultSets.size() + " trapped=" + trapped + " closed=" + closed;
        }
    }

    public static final class SpanInjector implements ISpanInjector {
        public final List<String> injected = Collections.synchronizedList(new ArrayList<>());
        public final List<String> extracted = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void inject(Object carrier) {
            if (carrier instanceof OkHttpRequestBuilder.IFROkHttpRequestBuilder) {
                ThreadLocalRandom random = ThreadLocalRandom.current();
                String traceparent = String.format("00-%016x%016x-%016x-01", random.nextLong(), random.nextLong(), random.nextLong());
                ((OkHttpRequestBuilder.IFROkHttpRequestBuilder) carrier).$fr$addHeader("traceparent", traceparent);
                injected.add(record(traceparent));
            }
        }

        @Override
        public void extract(Object carrier) {
            if (carrier instanceof MicronautHttpRequest.IFRMicronautHttpRequest) {
                extracted.add(record("extracted traceparent " + ((MicronautHttpRequest.IFRMicronautHttpRequest) carrier).$fr$getHeaderMap().get("traceparent")));
            }
        }
    }

    public static final class InterposerFactory implements IInterposerFactory {
        @Override
        public InputStream wrapInputStream(InputStream in, String contentType) {
            return record(new Interposed(in, contentType));
        }
    }

    /** A stream wrapped by the interposer factory, keeping what is read through it. */
    public static final class Interposed extends FilterInputStream {
        public final String contentType;
        public final ByteArrayOutputStream read = new ByteArrayOutputStream();

        Interposed(InputStream in, String contentType) {
            super(in);
            this.contentType = contentType;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                read.write(b);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                read.write(b, off, n);
            }
            return n;
        }

        @Override
        public String toString() {
            return "interposed stream type=" + contentType + " read=" + read;
        }
    }

    public static final class JsonDataTracker implements IJsonDataTracker {
        @Override
        public void trackJsonInput(byte[] data, String contentType, ITransaction transaction) {
            record(new Json(true, data, contentType, transaction));
        }

        @Override
        public void trackJsonOutput(byte[] data, String contentType, ITransaction transaction) {
            record(new Json(false, data, contentType, transaction));
        }
    }

    public static final class Json {
        public final boolean input;
        public final byte[] data;
        public final String contentType;
        public final ITransaction transaction;

        Json(boolean input, byte[] data, String contentType, ITransaction transaction) {
            this.input = input;
            this.data = data;
            this.contentType = contentType;
            this.transaction = transaction;
        }

        @Override
        public String toString() {
            return "json " + (input ? "input" : "output") + " type=" + contentType + " data=" + new String(data) + " transaction=" + transaction;
        }
    }
}
