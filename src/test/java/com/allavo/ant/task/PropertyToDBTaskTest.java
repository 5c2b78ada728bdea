/*
 * Tests PropertyToDBTask against a named in-memory H2 database that the test and the task each
 * open by url. Before each test the config table is recreated with rows a, b and c set to 'old';
 * run() writes the properties text to a file and runs the task through AntBuild, and values()
 * reads back every row in name order. The tests check which rows are updated, that a failing row
 * rolls back the whole run, and which inputs stop the build.
 */
package com.allavo.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyToDBTaskTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive across connections, so the task's own
     * connection sees the rows created here.
     */
    private static final String URL = "jdbc:h2:mem:config;DB_CLOSE_DELAY=-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection conn;
    private File properties;

    @Before
    public void createTable() throws SQLException {
        conn = DriverManager.getConnection(URL, "sa", "");
        try (Statement st = conn.createStatement()) {
            // Dropping first makes each test start from the same three rows, whatever an earlier
            // test changed.
            st.execute("DROP TABLE IF EXISTS config");
            // val holds at most 5 characters, so the 7-character 'toolong' makes the update fail
            // in the rollback test.
            st.execute("CREATE TABLE config (name VARCHAR(10), val VARCHAR(5))");
            st.execute("INSERT INTO config VALUES ('a', 'old'), ('b', 'old'), ('c', 'old')");
        }
        properties = new File(tmp.getRoot(), "config.properties");
    }

    @After
    public void close() throws SQLException {
        conn.close();
    }

    private void run(String properties, String file, String table) throws IOException {
        // Properties files are read as ISO-8859-1, so the text is written in that encoding.
        Files.write(this.properties.toPath(), properties.getBytes("ISO-8859-1"));
        // table is passed as a whole attribute fragment so a test can pass an empty string to
        // leave it out.
        AntBuild.run(tmp.getRoot(), "<propertytodb driver='org.h2.Driver' url='" + URL + "' userid='sa' password=''"
                + " propertyFile='" + file + "' " + table + " nameColumn='name' valueColumn='val'/>");
    }

    private String values() throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT name, val FROM config ORDER BY name")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('=').append(rs.getString(2)).append(' ');
            }
        }
        // Drops the trailing space after the last row, giving for example 'a=1 b=2 c=old'.
        return sb.toString().trim();
    }

    @Test
    public void updatesTheRowsNamedInTheFile() throws Exception {
        run("a=1\nb=2\n", properties.getPath(), "table='config'");
        // c is not named in the file, so its row keeps 'old'.
        assertEquals("a=1 b=2 c=old", values());
    }

    @Test
    public void failedUpdateRollsBackTheRun() throws Exception {
        // The bundle's keys come in hash order, a before b, so a is updated before b fails.
        BuildException e = assertThrows(BuildException.class,
                () -> run("a=1\nb=toolong\n", properties.getPath(), "table='config'"));
        // The expected text is the task's own message, spelling included.
        assertEquals("SQLException ouccers in updating data from config.properties", e.getMessage());
        // a is back to 'old' too, which shows its update was rolled back with b's failure.
        assertEquals("a=old b=old c=old", values());
    }

    @Test
    public void missingFileOrTableFailsTheBuild() {
        assertEquals("none.properties doesn't exist or it is a directory.", assertThrows(BuildException.class,
                () -> run("", new File(tmp.getRoot(), "none.properties").getPath(), "table='config'")).getMessage());
        assertEquals("table is a required attribute.", assertThrows(BuildException.class,
                () -> run("", properties.getPath(), "")).getMessage());
    }
}
