package com.allavo.ant.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.JDBCTask;

/**
 * This task is used to update database from properties file.
 *
 *         The principle is we have a database table which has a column for
 *         property name and a column for property value.
 *
 *         From properties file, we will get property name in order to find
 *         record in table by name, and then set its value to property value
 *         from properties file. In order to do that, this class must know which
 *         column is for property name and which column is for property value.
 *
 */
public class PropertyToDBTask extends JDBCTask {

    private File propertyFile;
    private String table;
    private String nameColumn;
    private String valueColumn;

    public void execute() throws BuildException {
        // The file is checked before the other required attributes.
        if (propertyFile == null) {
            throw new BuildException("propertyFile is a required attribute.", getLocation());
        }
        if (!propertyFile.exists() || propertyFile.isDirectory()) {
            throw new BuildException(propertyFile.getName() + " doesn't exist or it is a directory.", getLocation());
        }
        if (table == null) {
            throw new BuildException("table is a required attribute.", getLocation());
        }
        if (nameColumn == null) {
            throw new BuildException("nameColumn is a required attribute.", getLocation());
        }
        if (valueColumn == null) {
            throw new BuildException("valueColumn is a required attribute.", getLocation());
        }
        try {
            doUpdate();
        } catch (IOException e) {
            throw new BuildException("IOException occurs in reading " + propertyFile.getName());
        }
    }

    public File getPropertyFile() {
        return propertyFile;
    }

    public void setPropertyFile(File propertyFile) {
        this.propertyFile = propertyFile;
    }

    /**
     * Runs all updates on one connection and commits them together when auto-commit is off. The
     * connection is always closed afterwards.
     */
    public void doUpdate() throws IOException {
        Connection conn = null;
        try {
            conn = getConnection();
            doUpdateLogic(conn);
            // With auto-commit on, each executeUpdate is already committed and there is nothing to
            // commit here.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException e){
            String msg = "SQLException ouccers in updating data from " + propertyFile.getName();
            // When auto-commit is off, the rollback undoes rows already updated in this run. If
            // the rollback fails, the build fails with the same message.
            try {
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            } catch (SQLException sece) {
                throw new BuildException(msg, getLocation());
            }
            throw new BuildException(msg, getLocation());
        } finally {
            // If close fails, a BuildException is thrown from here.
            closeConnection(conn);
        }
    }

    public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            throw new BuildException("SQLException ouccers in closing connection", getLocation());
        }
    }

    /**
     * Table and column names go into the SQL text as given. Only the value and key are bound. For
     * example, table config with valueColumn val and nameColumn name gives "UPDATE config SET val
     * = ? WHERE name = ?".
     */
    private void doUpdateLogic(Connection conn) throws IOException, SQLException {
        PropertyResourceBundle prBundle;
        try (FileInputStream in = new FileInputStream(propertyFile)) {
            prBundle = new PropertyResourceBundle(in);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(table).append(" SET ").append(valueColumn).append(" = ? WHERE ").append(nameColumn)
                .append(" = ?");
        PreparedStatement pstmt = conn.prepareStatement(sb.toString());
        try {
            Enumeration<String> keys = prBundle.getKeys();
            // Each key issues one UPDATE. A key with no matching row changes nothing and is not
            // reported, and a key matching several rows updates all of them.
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                // Parameter 1 is the new value and parameter 2 is the property name that selects
                // the row.
                pstmt.setString(1, prBundle.getString(key));
                pstmt.setString(2, key);
                pstmt.executeUpdate();
            }
        } finally {
            pstmt.close();
        }
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public void setValueColumn(String valueColumn) {
        this.valueColumn = valueColumn;
    }
}
