package com.client.report;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * A tool home of a test's own: a copy of conf/, an empty logs/ and the stand-in's folder. The
 * tools run in it through bin/run.sh, each in its own process.
 */
public class ToolHome {

    public static final File PROJECT = new File(System.getProperty("user.dir"));
    public static final String OWNER = "user@example.com";

    public final File dir;
    public String output;
    /** TESTRUN for the next runs, when set. */
    public String testRun;

    public ToolHome() throws IOException {
        dir = Files.createTempDirectory("toolhome").toFile();
        new File(dir, "conf").mkdirs();
        new File(dir, "logs").mkdirs();
        for (File conf : new File(PROJECT, "conf").listFiles()) {
            Files.copy(conf.toPath(), new File(dir, "conf/" + conf.getName()).toPath());
        }
    }

    public File file(String path) {
        return new File(dir, path);
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    public void write(String path, String text) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes conf/database_sql_queries.xml with these Query elements. */
    public void queries(String... queries) throws IOException {
        write("conf/database_sql_queries.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Queries>\n" + String.join("\n", queries) + "\n</Queries>\n");
    }

    /** Sets KEY=value in a file of conf/, replacing the line that holds the key. */
    public void set(String confFile, String key, String value) throws IOException {
        Path path = file("conf/" + confFile).toPath();
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            if (!line.startsWith(key + "=")) {
                lines.add(line);
            }
        }
        lines.add(key + "=" + value);
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    /** Points conf/database_connection_params.conf at the MongoDB database "shop" on this machine's port. */
    public void mongoDB(int port) throws IOException {
        set("database_connection_params.conf", "DBTYPE", "mongodb");
        set("database_connection_params.conf", "HOSTNAME", "localhost");
        set("database_connection_params.conf", "PORT", String.valueOf(port));
        set("database_connection_params.conf", "DBNAME", "shop");
    }

    /** Makes a workspace of the stand-in, as a user makes it by hand. */
    public File workspace(String owner, String name) {
        File folder = file("standin/" + owner + "/" + name);
        folder.mkdirs();
        return folder;
    }

    /** The lines of a stand-in table, header first. */
    public List<String> table(String owner, String workspace, String table) throws IOException {
        return Files.readAllLines(file("standin/" + owner + "/" + workspace + "/" + table + ".csv").toPath(), StandardCharsets.UTF_8);
    }

    /** Runs bin/run.sh MAINCLASS ARGS in this home and returns the exit code; output keeps what it printed. */
    public int run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(PROJECT, "bin/run.sh").getPath());
        command.add(mainClass);
        command.addAll(java.util.Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().put("TOOLHOME", dir.getPath());
        if (testRun != null) {
            builder.environment().put("TESTRUN", testRun);
        }
        File out = file("run.out");
        builder.redirectOutput(out);
        Process process = builder.start();
        if (!process.waitFor(240, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("still running after 240 s: " + command + "\n" + read("run.out"));
        }
        output = read("run.out");
        return process.exitValue();
    }
}
