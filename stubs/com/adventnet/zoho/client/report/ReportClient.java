// Stand-in for the reporting service's Java client library, which cannot be had here (see README.md).
package com.adventnet.zoho.client.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the online reporting service and its Java client library: nothing goes over the
 * network. A workspace is the folder {@code <owner email>/<workspace name>/}, made by hand, under
 * the folder that the system property {@code standin.dir} names (default: {@code standin/} in the
 * working directory). A table is {@code <table>.csv} in it, a header row and then the rows, made
 * by its first import. While an import runs it holds {@code <table>.lock} (import id and process
 * id); the lock of another live process makes an import fail with code 10001 unless
 * ZOHO_CANOVERRIDE is true. The sign-in is plain and no call checks the token.
 */
public class ReportClient extends BaseClient {

    private static final char[] DELIMITERS = {',', '\t', ';', ' '};
    private static final Pattern CRITERIA = Pattern.compile("\\s*\"([^\"]+)\"\\s*=\\s*'([^']*)'\\s*");
    private static final int WORKSPACE_NOT_PRESENT = 7103;
    private static final int IMPORT_IN_PROGRESS = 10001;
    private static final int INVALID_REQUEST = 8500;

    private String authToken;

    public ReportClient(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void create(String email, String password, String scope) throws ServerException {
        if (email == null || email.trim().isEmpty() || password == null || password.trim().isEmpty()) {
            throw new ServerException(INVALID_REQUEST, "Invalid email address or password");
        }
        // The token is made up here without asking any server, and any non-blank email and
        // password are accepted, whereas the online service checks the credentials itself and
        // issues the token.
        authToken = UUID.randomUUID().toString().replace("-", "");
    }

    public void delete() {
        authToken = null;
    }

    public String getURI(String owner, String workspace, String table) throws IOException {
        return getURI(owner, workspace) + "/" + URLEncoder.encode(table, "UTF-8");
    }

    public String getURI(String owner, String workspace) throws IOException {
        return reportServerURL + "/api/" + URLEncoder.encode(owner, "UTF-8") + "/" + URLEncoder.encode(workspace, "UTF-8");
    }

    /**
     * With ZOHO_ISBATCHIMPORT true, ZOHO_IMPIDSTR "start" opens an import on the table, later
     * calls pass its id, and ZOHO_CANCOMMIT true closes it. The rows of each call are stored when
     * it returns.
     */
    public ImportResult importData(String uri, String importType, File file, Map<?, ?> config, boolean toolMode) throws ServerException, IOException {
        Table table = new Table(uri, false);
        checkLock(table, config);
        boolean batch = "true".equalsIgnoreCase(text(config, "ZOHO_ISBATCHIMPORT"));
        String importId = batch ? text(config, "ZOHO_IMPIDSTR") : null;
        if ("start".equals(importId)) {
            importId = UUID.randomUUID().toString();
            lock(table, importId);
        }
        List<String[]> lines = read(file, config);
        ImportResult result = new ImportResult(importId, true);
        importRows(table, importType, lines.get(0), lines.subList(1, lines.size()), 1, config, result);
        if (batch && "true".equalsIgnoreCase(text(config, "ZOHO_CANCOMMIT"))) {
            table.lock.delete();
        }
        return result;
    }

    /**
     * Imports linesToSend rows at a time, holding the table's lock until it returns. After the
     * first batch a TRUNCATEADD goes on as APPEND.
     */
    public ImportResult importDataInBatches(String uri, String importType, File file, Map<?, ?> config, int linesToSend) throws ServerException, IOException {
        Table table = new Table(uri, false);
        checkLock(table, config);
        String importId = UUID.randomUUID().toString();
        lock(table, importId);
        try {
            List<String[]> lines = read(file, config);
            ImportResult total = new ImportResult(importId, true);
            int from = 1;
            do {
                int to = Math.min(lines.size(), from + linesToSend);
                ImportResult batch = new ImportResult(importId, true);
                importRows(table, importType, lines.get(0), lines.subList(from, to), from, config, batch);
                total.add(batch);
                logIfNeeded(total);
                if ("TRUNCATEADD".equalsIgnoreCase(importType)) {
                    importType = "APPEND";
                }
                from = to;
            } while (from < lines.size());
            return total;
        } finally {
            table.lock.delete();
        }
    }

    protected void logIfNeeded(ImportResult ir) {
    }

    /**
     * Returns the row as stored: every column of the table, empty where no value was given.
     */
    public Map<String, String> addRow(String uri, Map<?, ?> values, Map<?, ?> config) throws ServerException, IOException {
        Table table = new Table(uri, true);
        table.checkColumns(values.keySet());
        Map<String, String> stored = new LinkedHashMap<String, String>();
        String[] row = new String[table.header.size()];
        for (int c = 0; c < row.length; c++) {
            Object value = values.get(table.header.get(c));
            row[c] = value == null ? "" : value.toString();
            stored.put(table.header.get(c), row[c]);
        }
        table.rows.add(row);
        table.save();
        return stored;
    }

    public void updateData(String uri, Map<?, ?> values, String criteria, Map<?, ?> config) throws ServerException, IOException {
        Table table = new Table(uri, true);
        table.checkColumns(values.keySet());
        for (String[] row : table.select(criteria)) {
            for (Map.Entry<?, ?> value : values.entrySet()) {
                row[table.header.indexOf(value.getKey())] = String.valueOf(value.getValue());
            }
        }
        table.save();
    }

    public void deleteData(String uri, String criteria, Map<?, ?> config) throws ServerException, IOException {
        Table table = new Table(uri, true);
        table.rows.removeAll(new HashSet<String[]>(table.select(criteria)));
        table.save();
    }

    public void exportData(String uri, String format, File file, String criteria, Map<?, ?> config) throws ServerException, IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            exportData(uri, format, out, criteria, config);
        }
    }

    /**
     * Writes the selected rows as CSV or XML and flushes the stream, which stays open.
     */
    public void exportData(String uri, String format, OutputStream out, String criteria, Map<?, ?> config) throws ServerException, IOException {
        Table table = new Table(uri, true);
        List<String[]> rows = table.select(criteria);
        Writer writer = new OutputStreamWriter(out, UTF_8);
        if ("CSV".equalsIgnoreCase(format)) {
            table.print(writer, rows);
        } else if ("XML".equalsIgnoreCase(format)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<table name=\"" + xml(table.name) + "\">\n");
            for (String[] row : rows) {
                writer.write("  <row>");
                for (int c = 0; c < row.length; c++) {
                    writer.write("<column name=\"" + xml(table.header.get(c)) + "\">" + xml(row[c]) + "</column>");
                }
                writer.write("</row>\n");
            }
            writer.write("</table>\n");
        } else {
            throw new ServerException(INVALID_REQUEST, "Export format not supported: " + format);
        }
        writer.flush();
    }

    /**
     * Reads the optional related.properties of the workspace, lines such as {@code A=B,C}; a line
     * relates its tables both ways. Each table asked gets a set, empty when no line names it.
     */
    public Map<String, Set<String>> getRelatedTablesList(String workspaceURI, String[] tables, Map<?, ?> config) throws ServerException, IOException {
        Map<String, Set<String>> related = new HashMap<String, Set<String>>();
        for (String table : tables) {
            related.put(table, new HashSet<String>());
        }
        File file = new File(workspaceFolder(workspaceURI), "related.properties");
        for (String line : file.exists() ? Files.readAllLines(file.toPath(), UTF_8) : new ArrayList<String>()) {
            int eq = line.indexOf('=');
            String table = line.substring(0, Math.max(eq, 0)).trim();
            for (String other : eq < 0 ? new String[0] : line.substring(eq + 1).split(",")) {
                if (related.containsKey(table)) {
                    related.get(table).add(other.trim());
                }
                if (related.containsKey(other.trim())) {
                    related.get(other.trim()).add(table);
                }
            }
        }
        return related;
    }

    private static File workspaceFolder(String uri) throws ServerException, IOException {
        String[] names = uri.substring(uri.lastIndexOf("/api/") + 5).split("/", -1);
        String owner = URLDecoder.decode(names[0], "UTF-8");
        String workspace = URLDecoder.decode(names[1], "UTF-8");
        File folder = new File(new File(System.getProperty("standin.dir", "standin"), owner), workspace);
        if (workspace.trim().isEmpty() || !folder.isDirectory()) {
            throw new ServerException(WORKSPACE_NOT_PRESENT, "Workspace " + workspace + " not present in the account " + owner);
        }
        return folder;
    }

    private static String text(Map<?, ?> config, String key) {
        Object value = config == null ? null : config.get(key);
        return value == null ? "" : value.toString().trim();
    }

    private static List<String> names(String commaSeparated) {
        List<String> names = new ArrayList<String>();
        for (String name : commaSeparated.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The header and then the rows of the file, after ZOHO_SKIPTOP lines, split by ZOHO_DELIMITER
     * (0 comma, 1 tab, 2 semicolon, 3 space).
     */
    private static List<String[]> read(File file, Map<?, ?> config) throws ServerException, IOException {
        String delimiter = text(config, "ZOHO_DELIMITER");
        String skipTop = text(config, "ZOHO_SKIPTOP");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8))) {
            for (int skip = skipTop.isEmpty() ? 0 : Integer.parseInt(skipTop); skip > 0; skip--) {
                in.readLine();
            }
            String[][] lines = parse(in, DELIMITERS[delimiter.isEmpty() ? 0 : Integer.parseInt(delimiter)]);
            if (lines == null) {
                throw new ServerException(INVALID_REQUEST, "No data in the file " + file.getName());
            }
            return Arrays.asList(lines);
        }
    }

    /**
     * Reads CSV as CSVPrinter writes it: in a quoted value a backslash escapes the next character
     * (\" \\ \n), elsewhere it is a plain character, so it is doubled for the parser.
     */
    private static String[][] parse(Reader in, char delimiter) throws IOException {
        StringBuilder text = new StringBuilder();
        boolean quoted = false;
        for (int c = in.read(); c >= 0; c = in.read()) {
            text.append((char) c);
            if (c == '\\' && quoted) {
                int next = in.read();
                text.append(next < 0 ? "" : String.valueOf((char) next));
            } else if (c == '\\') {
                text.append('\\');
            } else if (c == '"') {
                quoted = !quoted;
            }
        }
        CSVStrategy strategy = new CSVStrategy(delimiter, '"', CSVStrategy.COMMENTS_DISABLED, '\\', true, true, false, true);
        return new CSVParser(new StringReader(text.toString()), strategy).getAllValues();
    }

    private static void checkLock(Table table, Map<?, ?> config) throws ServerException, IOException {
        if (!table.lock.exists() || "true".equalsIgnoreCase(text(config, "ZOHO_CANOVERRIDE"))) {
            return;
        }
        String[] held = new String(Files.readAllBytes(table.lock.toPath()), UTF_8).trim().split(" ");
        long pid = Long.parseLong(held[held.length - 1]);
        if (pid != ProcessHandle.current().pid() && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
            throw new ServerException(IMPORT_IN_PROGRESS, "Import " + held[0] + " is in progress for the table " + table.name);
        }
    }

    private static void lock(Table table, String importId) throws IOException {
        Files.write(table.lock.toPath(), (importId + " " + ProcessHandle.current().pid()).getBytes(UTF_8));
    }

    /**
     * Rows whose number of values differs from the file's header are not imported and count as
     * warnings; the others go into the table's columns by name.
     */
    private static void importRows(Table table, String importType, String[] fileHeader, List<String[]> rows, int firstRow, Map<?, ?> config, ImportResult result) throws ServerException, IOException {
        String type = importType == null ? "" : importType.toUpperCase();
        List<String> matching = names(text(config, "ZOHO_MATCHING_COLUMNS"));
        if (!Arrays.asList("APPEND", "TRUNCATEADD", "UPDATEADD").contains(type)) {
            throw new ServerException(INVALID_REQUEST, "Import type not supported: " + importType);
        } else if (type.equals("UPDATEADD") && matching.isEmpty()) {
            throw new ServerException(INVALID_REQUEST, "ZOHO_MATCHING_COLUMNS is required for UPDATEADD");
        }
        List<String> selected = names(text(config, "ZOHO_SELECTED_COLUMNS"));
        List<String> columns = new ArrayList<String>();
        List<Integer> at = new ArrayList<Integer>();
        for (int i = 0; i < fileHeader.length; i++) {
            if (selected.isEmpty() || selected.contains(fileHeader[i])) {
                columns.add(fileHeader[i]);
                at.add(i);
            }
        }
        if (table.header == null) {
            table.header = columns;
        }
        List<String[]> imported = new ArrayList<String[]>();
        for (int r = 0; r < rows.size(); r++) {
            String[] row = rows.get(r);
            boolean fits = row.length == fileHeader.length;
            result.addRow(fits, "Row " + (firstRow + r) + ": " + row.length + " values where the header has " + fileHeader.length + ": " + String.join(",", row));
            if (fits) {
                String[] values = new String[table.header.size()];
                for (int c = 0; c < values.length; c++) {
                    int column = columns.indexOf(table.header.get(c));
                    values[c] = column < 0 ? "" : row[at.get(column)];
                }
                imported.add(values);
            }
        }
        if (type.equals("TRUNCATEADD")) {
            table.rows.clear();
        }
        if (type.equals("UPDATEADD")) {
            table.checkColumns(matching);
            for (String[] values : imported) {
                if (!table.update(values, matching, columns)) {
                    table.rows.add(values);
                }
            }
        } else {
            table.rows.addAll(imported);
        }
        table.save();
    }

    /**
     * One table file, read whole.
     */
    private static final class Table {
        final String name;
        final File file;
        final File lock;
        List<String> header;
        final List<String[]> rows = new ArrayList<String[]>();

        Table(String uri, boolean mustExist) throws ServerException, IOException {
            name = URLDecoder.decode(uri.substring(uri.lastIndexOf('/') + 1), "UTF-8");
            if (name.trim().isEmpty()) {
                throw new ServerException(INVALID_REQUEST, "Table name is empty");
            }
            File folder = workspaceFolder(uri);
            file = new File(folder, name + ".csv");
            lock = new File(folder, name + ".lock");
            if (file.exists()) {
                try (Reader in = new InputStreamReader(new FileInputStream(file), UTF_8)) {
                    String[][] lines = parse(in, ',');
                    header = new ArrayList<String>(Arrays.asList(lines[0]));
                    rows.addAll(Arrays.asList(lines).subList(1, lines.length));
                }
            } else if (mustExist) {
                throw new ServerException(INVALID_REQUEST, "Table " + name + " not present in the workspace " + folder.getName());
            }
        }

        void checkColumns(Iterable<?> names) throws ServerException {
            for (Object name : names) {
                if (!header.contains(name)) {
                    throw new ServerException(INVALID_REQUEST, "Column " + name + " not present in the table " + this.name);
                }
            }
        }

        List<String[]> select(String criteria) throws ServerException {
            if (criteria == null) {
                return new ArrayList<String[]>(rows);
            }
            Matcher m = CRITERIA.matcher(criteria);
            if (!m.matches()) {
                throw new ServerException(INVALID_REQUEST, "Criteria not supported: " + criteria);
            }
            checkColumns(Arrays.asList(m.group(1)));
            int column = header.indexOf(m.group(1));
            List<String[]> selected = new ArrayList<String[]>();
            for (String[] row : rows) {
                if (row[column].equals(m.group(2))) {
                    selected.add(row);
                }
            }
            return selected;
        }

        /**
         * Sets the given columns of every row whose matching columns equal those of values.
         */
        boolean update(String[] values, List<String> matching, List<String> columns) {
            boolean found = false;
            for (String[] row : rows) {
                boolean same = true;
                for (String key : matching) {
                    same &= row[header.indexOf(key)].equals(values[header.indexOf(key)]);
                }
                for (int c = 0; same && c < row.length; c++) {
                    row[c] = columns.contains(header.get(c)) ? values[c] : row[c];
                }
                found |= same;
            }
            return found;
        }

        /** Writes the header and the given rows as CSV. */
        void print(Writer out, List<String[]> selected) {
            CSVPrinter printer = new CSVPrinter(out);
            printer.println(header.toArray(new String[0]));
            for (String[] row : selected) {
                printer.println(row);
            }
        }

        void save() throws IOException {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), UTF_8)) {
                print(out, rows);
            }
        }
    }
}
