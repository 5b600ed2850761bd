package net.sf.braranex.maven.scm;

import static net.sf.braranex.maven.scm.Fixtures.dependency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class CheckoutIT
{
    @ClassRule
    public static final Fixtures FIXTURES = new Fixtures();

    private static String tagCommit;

    @BeforeClass
    public static void publish() throws Exception
    {
        // lib's <tag> names a tag that master has moved past; app's names a branch, and its
        // developer connection's user names the environment variable SCM_TOKEN.
        Git lib = FIXTURES.project("lib", "1.0-SNAPSHOT", "scm:git:" + FIXTURES.url("lib"), "v1", "");
        lib.tag().setName("v1").call();
        tagCommit = lib.getRepository().resolve("HEAD").getName();
        Fixtures.write(new File(lib.getRepository().getWorkTree(), "README"), "after v1");
        Fixtures.commit(lib, "After v1");
        Git app = FIXTURES.project("app", "1.0-SNAPSHOT", "scm:git:" + FIXTURES.url("app").replace("//", "//SCM_TOKEN@"),
                "dev", "<dependencies>" + dependency("lib", "1.0-SNAPSHOT") + "</dependencies>");
        app.branchCreate().setName("dev").call();
        Git bad = FIXTURES.project("bad", "1.0-SNAPSHOT", "scm:git:" + FIXTURES.url("bad"), "nothing", "");
        FIXTURES.publish(lib, app, bad);
    }

    @Test
    public void checksOutTagsAndBranches() throws Exception
    {
        File work = FIXTURES.newFolder();
        Fixtures.Run run = FIXTURES.goal(work, Collections.singletonMap("SCM_TOKEN", "token"), "checkout", "app");

        assertEquals(run.log, 0, run.code);
        try (Git lib = Git.open(new File(work, "org.acme-lib-1.0-SNAPSHOT")))
        {
            Repository repository = lib.getRepository();
            assertEquals(tagCommit, repository.resolve("v1^{commit}").getName());
            assertEquals(tagCommit, repository.getFullBranch());
        }
        try (Git app = Git.open(new File(work, "org.acme-app-1.0-SNAPSHOT")))
        {
            assertEquals("dev", app.getRepository().getBranch());
            StoredConfig config = app.getRepository().getConfig();
            assertEquals("origin", config.getString("branch", "dev", "remote"));
            assertEquals("refs/heads/dev", config.getString("branch", "dev", "merge"));
            // the token went in as the user, and the variable's name is not left in the URL
            assertEquals(FIXTURES.url("app"), config.getString("remote", "origin", "url"));
        }
    }

    @Test
    public void failsOnTagThatNamesNothing() throws Exception
    {
        Fixtures.Run run = FIXTURES.goal(FIXTURES.newFolder(), Collections.emptyMap(), "checkout", "bad");

        assertNotEquals(run.log, 0, run.code);
        assertTrue(run.log, run.log.contains("(org.acme:bad:pom:1.0-SNAPSHOT) Checkout failed"));
    }
}
