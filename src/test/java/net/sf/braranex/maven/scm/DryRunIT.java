package net.sf.braranex.maven.scm;

import static net.sf.braranex.maven.scm.Fixtures.dependency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class DryRunIT
{
    @ClassRule
    public static final Fixtures FIXTURES = new Fixtures();

    @BeforeClass
    public static void publish() throws Exception
    {
        FIXTURES.publish(
                FIXTURES.project("ext", "1.0", "scm:git:" + FIXTURES.url("ext"), "ext-1.0", ""),
                FIXTURES.project("lib", "1.0-SNAPSHOT", "scm:git:" + FIXTURES.url("lib"), "master",
                        "<dependencies>" + dependency("ext", "1.0") + "</dependencies><build><plugins><plugin>"
                        + "<artifactId>maven-jar-plugin</artifactId><executions><execution><goals><goal>test-jar</goal>"
                        + "</goals></execution></executions></plugin></plugins></build>"),
                // app takes lib's test jar too, whose file name carries the classifier "tests"
                FIXTURES.project("app", "1.0-SNAPSHOT", "scm:git:" + FIXTURES.url("app"), "master",
                        "<dependencies>" + dependency("lib", "1.0-SNAPSHOT") + dependency("ext", "1.0")
                        + dependency("lib", "1.0-SNAPSHOT").replace("pom</type>", "test-jar</type>") + "</dependencies>"),
                FIXTURES.project("svn", "1.0-SNAPSHOT", "scm:svn:http://127.0.0.1/svn/trunk", "trunk", ""));
    }

    @Test
    public void logsSnapshotsDependenciesFirst() throws Exception
    {
        Fixtures.Run run = FIXTURES.goal(FIXTURES.newFolder(), Collections.emptyMap(), "dryrun", "app");

        assertEquals(run.log, 0, run.code);
        String lib = "(org.acme:lib:pom:1.0-SNAPSHOT) no action";
        String app = "(org.acme:app:pom:1.0-SNAPSHOT) no action";
        assertTrue(run.log, run.log.indexOf(lib) >= 0 && run.log.indexOf(lib) < run.log.indexOf(app));
        assertEquals(run.log, run.log.lastIndexOf(lib), run.log.indexOf(lib));
        assertEquals(run.log, run.log.lastIndexOf(app), run.log.indexOf(app));
        assertFalse(run.log, run.log.contains("org.acme:ext:pom:1.0) no action"));
    }

    @Test
    public void failsOnScmOtherThanGit() throws Exception
    {
        Fixtures.Run run = FIXTURES.goal(FIXTURES.newFolder(), Collections.emptyMap(), "dryrun", "svn");

        assertNotEquals(run.log, 0, run.code);
        assertTrue(run.log, run.log.contains("(org.acme:svn:pom:1.0-SNAPSHOT) scm not supported"));
    }
}
