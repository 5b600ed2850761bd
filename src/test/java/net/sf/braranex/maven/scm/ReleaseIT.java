package net.sf.braranex.maven.scm;

import static net.sf.braranex.maven.scm.Fixtures.dependency;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.junit.ssh.SshTestGitServer;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class ReleaseIT
{
    @ClassRule
    public static final Fixtures FIXTURES = new Fixtures();

    @BeforeClass
    public static void publish() throws Exception
    {
        Git agg = FIXTURES.project("agg", "1.0-SNAPSHOT", "scm:git:" + FIXTURES.url("agg"), "release",
                "<modules><module>core</module></modules>");
        Fixtures.write(new File(agg.getRepository().getWorkTree(), "core/pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
                + "<parent><groupId>org.acme</groupId><artifactId>agg</artifactId><version>1.0-SNAPSHOT</version></parent>"
                + "<artifactId>core</artifactId><packaging>pom</packaging></project>");
        Fixtures.commit(agg, "Module");
        agg.branchCreate().setName("release").call();
        FIXTURES.publish(
                releasable("lib", ""),
                releasable("app", "<dependencies>" + dependency("lib", "1.0-SNAPSHOT") + "</dependencies>"),
                releasable("fail", ""),
                releasable("ver", ""),
                releasable("ssh", ""),
                agg);
    }

    /**
     * A project whose <tag> names its release branch, which starts at master.
     */
    private static Git releasable(String artifactId, String elements) throws Exception
    {
        Git git = FIXTURES.project(artifactId, "1.0-SNAPSHOT", "scm:git:" + FIXTURES.url(artifactId), "release", elements);
        git.branchCreate().setName("release").call();
        return git;
    }

    private static Fixtures.Run release(File work, String root, String... args) throws Exception
    {
        String[] all = new String[args.length + 1];
        all[0] = "-DcmdDeploy=" + FIXTURES.mvnCommand() + " -q deploy";
        System.arraycopy(args, 0, all, 1, args.length);
        return FIXTURES.goal(work, Collections.emptyMap(), "release", root, all);
    }

    @Test
    public void releasesDependenciesFirstThenFindsThemReleased() throws Exception
    {
        File work = FIXTURES.newFolder();
        Fixtures.Run run = release(work, "app");

        assertEquals(run.log, 0, run.code);
        String lib = "(org.acme:lib:pom:1.0-SNAPSHOT) released";
        assertTrue(run.log, run.log.indexOf(lib) >= 0 && run.log.indexOf(lib) < run.log.indexOf("(org.acme:app:pom:1.0-SNAPSHOT) released"));
        for (String name : new String[] { "lib", "app" })
        {
            try (Repository remote = Git.open(FIXTURES.remote(name)).getRepository())
            {
                assertFalse(read(remote, "pom.xml").contains("-SNAPSHOT"));
                assertEquals(remote.resolve("master"), remote.resolve("refs/tags/release^{commit}"));
                assertNull(remote.exactRef("refs/heads/release"));
            }
            assertTrue(new File(FIXTURES.repository, "org/acme/" + name + "/1.0/" + name + "-1.0.pom").isFile());
        }
        assertArrayEquals(new String[0], work.list());

        run = release(work, "app");

        assertEquals(run.log, 0, run.code);
        assertTrue(run.log, run.log.contains("(org.acme:lib:pom:1.0-SNAPSHOT) already released"));
        assertTrue(run.log, run.log.contains("(org.acme:app:pom:1.0-SNAPSHOT) already released"));
    }

    @Test(timeout = 120000)
    public void failingDeployStopsBeforeMaster() throws Exception
    {
        String master;
        try (Repository remote = Git.open(FIXTURES.remote("fail")).getRepository())
        {
            master = remote.resolve("master").getName();
        }
        // It fails after more error output than a pipe holds, as a failing build may.
        File deploy = new File(FIXTURES.newFolder(), "deploy.sh");
        Fixtures.write(deploy, "yes | head -c 200000 >&2\nexit 1\n");

        Fixtures.Run run = FIXTURES.goal(FIXTURES.newFolder(), Collections.emptyMap(), "release", "fail",
                "-DcmdDeploy=sh " + deploy.getAbsolutePath());

        assertNotEquals(run.log, 0, run.code);
        assertTrue(run.log, run.log.contains("(org.acme:fail:pom:1.0-SNAPSHOT) Deploy failed"));
        try (Repository remote = Git.open(FIXTURES.remote("fail")).getRepository())
        {
            assertEquals(master, remote.resolve("master").getName());
        }
    }

    @Test
    public void versionModeTagsTheVersion() throws Exception
    {
        Fixtures.Run run = release(FIXTURES.newFolder(), "ver", "-DtagMode=VERSION");

        assertEquals(run.log, 0, run.code);
        try (Repository remote = Git.open(FIXTURES.remote("ver")).getRepository())
        {
            assertEquals(remote.resolve("master"), remote.resolve("refs/tags/release/1.0^{commit}"));
            assertTrue(read(remote, "pom.xml").contains("<tag>release/1.0</tag>"));
        }
    }

    @Test
    public void releasesTheModulesOfAnAggregator() throws Exception
    {
        Fixtures.Run run = release(FIXTURES.newFolder(), "agg");

        assertEquals(run.log, 0, run.code);
        try (Repository remote = Git.open(FIXTURES.remote("agg")).getRepository())
        {
            assertFalse(read(remote, "core/pom.xml").contains("-SNAPSHOT"));
        }
        assertTrue(new File(FIXTURES.repository, "org/acme/core/1.0/core-1.0.pom").isFile());
    }

    @Test
    public void pushesAnOpenedSshWorkingCopyAsTheGivenUser() throws Exception
    {
        File home = FIXTURES.newFolder();
        Fixtures.write(new File(home, ".ssh/config"), "Host 127.0.0.1\n  StrictHostKeyChecking no\n");
        Path userKey = new File(home, "id.pub").toPath();
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        Fixtures.write(userKey.toFile(), PublicKeyEntry.toString(keys.generateKeyPair().getPublic()));
        byte[] hostKey = ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                keys.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.UTF_8);
        try (Repository remote = Git.open(FIXTURES.remote("ssh")).getRepository())
        {
            // The server lets in alice alone, with the password ALICE; the working copy's origin
            // names bob.
            SshTestGitServer server = new SshTestGitServer("alice", userKey, remote, hostKey);
            server.enablePasswordAuthentication();
            String origin = "ssh://bob@127.0.0.1:" + server.start() + "/ssh.git";
            File work = FIXTURES.newFolder();
            Git.cloneRepository().setURI(FIXTURES.url("ssh")).setDirectory(new File(work, "org.acme-ssh-1.0-SNAPSHOT")).call()
               .remoteSetUrl().setRemoteName("origin").setRemoteUri(new URIish(origin)).call();
            Map<String, String> env = new HashMap<>();
            env.put("SCM_USER", "alice");
            env.put("SCM_PASS", "ALICE");
            env.put("MAVEN_OPTS", "-Duser.home=" + home.getAbsolutePath());

            Fixtures.Run run = FIXTURES.goal(work, env, "release", "ssh", "-DcmdDeploy=true");
            server.stop();

            assertEquals(run.log, 0, run.code);
            assertEquals(remote.resolve("master"), remote.resolve("refs/tags/release^{commit}"));
        }
    }

    private static String read(Repository repository, String path) throws Exception
    {
        try (RevWalk walk = new RevWalk(repository);
             TreeWalk file = TreeWalk.forPath(repository, path, walk.parseCommit(repository.resolve("master")).getTree()))
        {
            return new String(repository.open(file.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
        }
    }
}
