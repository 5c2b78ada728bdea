/*
 * Builds a one-target Ant project file around a snippet of task XML, so tests exercise attribute
 * and nested-element wiring exactly as a real build would.
 */
package com.allavo.ant.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs tasks as Ant does: from a build file that defines both tasks with taskdef.
 */
final class AntBuild {

    private AntBuild() {
    }

    /**
     * Writes a build file into dir whose only target holds tasks, then parses and executes it.
     */
    static void run(File dir, String tasks) throws IOException {
        File buildFile = new File(dir, "build.xml");
        // The tasks string is spliced in raw, so callers must escape XML themselves, for example &
        // as &amp;.
        Files.write(buildFile.toPath(), ("<project default='t'>"
                + "<taskdef name='conditionalget' classname='com.allavo.ant.task.ConditionalGet'/>"
                + "<taskdef name='propertytodb' classname='com.allavo.ant.task.PropertyToDBTask'/>"
                + "<target name='t'>" + tasks + "</target></project>").getBytes("UTF-8"));
        Project project = new Project();
        // Loads Ant's core tasks and types, which configureProject needs before it parses the
        // file.
        project.init();
        // Parsing runs the top-level taskdefs, so both task names are known before target t
        // executes.
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget("t");
    }
}
