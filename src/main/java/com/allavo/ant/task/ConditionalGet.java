package com.allavo.ant.task;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Get;
import org.apache.tools.ant.util.FileUtils;

/**
 * Based on Ant Get class, first, it will build an URL with parameter and then
 * fetch the target resource.
 *
 * Based on result, it will test if any condition is met.
 *
 */
public class ConditionalGet extends Get {

    private String url = null;
    private List<Parameter> parameters = new ArrayList<Parameter>();
    private List<Condition> conditions = new ArrayList<Condition>();
    /**
     * Kept so the downloaded file can be read back after the download; it is set only through
     * setDest.
     */
    private File refOfDestFile = null;

    @Override
    public void setDest(File destFile) {
        this.refOfDestFile = destFile;
        super.setDest(destFile);
    }

    @Override
    public boolean doGet(int redirectionLimit, DownloadProgress progress)
            throws IOException {
        // Src is replaced only when url is set; otherwise the src given to setSrc is used as is.
        if (url != null) {
            super.setSrc(new URL(buildURL()));
        }
        // Conditions are checked only after a successful download. An unsuccessful one fails the
        // build rather than returning false.
        boolean successDownload = super.doGet(redirectionLimit, progress);
        if (successDownload) {
            checkIfConditionMet();
            return successDownload;
        }
        throw new BuildException("Fail to download resource", getLocation());
    }

    public void addParameter(Parameter para) {
        // Parameters are only used together with url, so adding one before url is set fails the
        // build.
        if (url != null) {
            parameters.add(para);
        } else {
            throw new BuildException("to add parameter, Url must be set", getLocation());
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Base URL that is combined with the parameters to replace src before
     * downloading. If url has already had parameters in it, user should
     * directly call setSrc()
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * build the URL with all the parameters.
     */
    private String buildURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // Each parameter's text is followed by '&', so a URL with parameters always ends in '&'.
        // With no parameters, url is returned unchanged.
        if (!parameters.isEmpty()) {
            sb.append("?");
            for (Parameter para : parameters) {
                sb.append(para.toString());
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Add fail condition
     */
    public void addFailIfFound(FailIfFound cond) {
        conditions.add(cond);
    }

    /**
     * Add fail condition
     */
    public void addFailIfNotFound(FailIfNotFound cond) {
        conditions.add(cond);
    }

    /**
     * Fails the build with the message of the first condition that does not
     * validate the downloaded content.
     */
    private void checkIfConditionMet() throws IOException {
        String result = loadDestFile();
        // Conditions are checked in the order they were added, and the first one that fails ends
        // the build with its own message.
        for (Condition cond : conditions) {
            if (!cond.validate(result)) {
                throw new BuildException(cond.getMessage(), getLocation());
            }
        }
    }

    /**
     * Return the content of download file as a string
     */
    private String loadDestFile() throws IOException {
        // FileReader decodes the file with the platform default charset.
        try (FileReader reader = new FileReader(refOfDestFile)) {
            return FileUtils.readFully(reader);
        }
    }

}
